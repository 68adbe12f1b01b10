/*
 * Logs screen-off, screen-on, unlock and power-save broadcasts together with the foreground state
 * and the current session map, and records a battery-restriction snapshot at most of those points.
 * Session code calls attach and detach to keep the mode-to-sid map that activeSummary renders;
 * ScoOwnershipMonitor also reads that summary. An entry under "call" gates route-heal
 * notifications, which fire on screen-on, unlock and app-foreground. Screen-off also flushes
 * ClientDailyLog.
 */
package com.example.dymestyandroid.logging

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import com.example.dymestyandroid.utils.AppVisibility
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import timber.log.Timber

/**
 * Logs screen and power-save changes together with the currently attached
 * sessions, and notifies route-heal listeners while a call is active.
 */
object SessionEnvObserver {
    private const val TAG = "SessionEnv"

    // mode -> sid of attached sessions
    private val activeSessions = ConcurrentHashMap<String, String>()
    /**
     * Iteration works on a snapshot, so replacing the listener while a notification is running
     * does not break the loop.
     */
    private val routeHealListeners = CopyOnWriteArrayList<(String) -> Unit>()

    @Volatile
    private var installed = false

    @Volatile
    private var appContext: Context? = null

    fun install(context: Context) {
        // Later calls return here once the flag is set.
        if (installed) return
        installed = true
        val app = context.applicationContext
        appContext = app
        // Registered before the first logEnv call reads AppVisibility.isForeground.
        AppVisibility.ensureRegistered(app)

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // Route-heal fires on screen-on and unlock but not on screen-off or power-save
                // changes.
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        logEnv("screen", "off")
                        logBatteryRestriction("screen_off")
                        // Flush the daily client log when the screen goes off.
                        ClientDailyLog.flush(app)
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        logEnv("screen", "on")
                        logBatteryRestriction("screen_on")
                        notifyRouteHeal("screen_on")
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        logEnv("screen", "unlocked")
                        notifyRouteHeal("screen_unlocked")
                    }
                    PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
                        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
                        // Logs "?" when no PowerManager is available.
                        logEnv("powerSave", pm?.isPowerSaveMode?.toString() ?: "?")
                        logBatteryRestriction("power_save_changed")
                    }
                }
            }
        }
        // From Android 13 an export flag can be passed; NOT_EXPORTED still lets system broadcasts
        // through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            app.registerReceiver(receiver, filter)
        }

        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Snapshot at install time; powerSave prints null if the PowerManager is missing.
        logEnv("snapshot", "fg=${AppVisibility.isForeground()} powerSave=${pm?.isPowerSaveMode}")
        logBatteryRestriction("install")
    }

    /**
     * Each mode holds one sid: attach("call","a") and then attach("call","b") leaves "call:b".
     */
    fun attach(mode: String, sid: String) {
        activeSessions[mode] = sid
        Timber.tag(TAG).i("attach mode=%s sid=%s active=%s", mode, sid, activeSummary())
    }

    /**
     * Removes the mode whatever sid it holds; removing an absent mode only logs.
     */
    fun detach(mode: String) {
        activeSessions.remove(mode)
        Timber.tag(TAG).i("detach mode=%s active=%s", mode, activeSummary())
    }

    fun activeSummary(): String {
        // Entries follow ConcurrentHashMap iteration order, not attach order, for example
        // "call:a,chat:b".
        if (activeSessions.isEmpty()) return "none"
        return activeSessions.entries.joinToString(",") { it.key + ":" + it.value }
    }

    /** True while a session is attached under mode "call". */
    fun hasActiveCall(): Boolean = activeSessions.containsKey("call")

    /**
     * Replaces any registered listener; a null listener just clears them.
     * Listeners run only while [hasActiveCall].
     */
    fun setRouteHealListener(listener: ((String) -> Unit)?) {
        // Clear then add makes this a replacement, so at most one listener remains.
        routeHealListeners.clear()
        if (listener != null) routeHealListeners.add(listener)
    }

    /** App came to the foreground; only acts while a call session is active. */
    fun onAppForeground() {
        // Unlike the screen events, this writes a battery log only while a call is attached.
        if (!hasActiveCall()) return
        logBatteryRestriction("app_foreground")
        notifyRouteHeal("app_foreground")
    }

    private fun notifyRouteHeal(trigger: String) {
        // Checked again because the screen broadcasts call this directly; a listener that throws
        // is logged and does not stop the others.
        if (!hasActiveCall()) return
        routeHealListeners.forEach { listener ->
            runCatching { listener(trigger) }
                .onFailure { Timber.tag(TAG).w(it, "routeHeal listener failed trigger=%s", trigger) }
        }
    }

    private fun logEnv(what: String, state: String) {
        Timber.tag(TAG).i("%s=%s fg=%s active=%s", what, state, AppVisibility.isForeground(), activeSummary())
    }

    private fun logBatteryRestriction(trigger: String) {
        // Nothing is logged before install stores the context.
        val ctx = appContext ?: return
        Timber.tag(TAG).i("batteryOpt trigger=%s %s", trigger, batteryRestrictionSnap(ctx))
    }

    /**
     * Snapshot of battery-optimization exemption, background restriction,
     * standby bucket and power-save state; fields that cannot be read are null.
     */
    fun batteryRestrictionSnap(context: Context? = appContext): String {
        // Uses the application context of any context passed in.
        val app = context?.applicationContext ?: return "ctx=null"
        val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Null when the PowerManager is missing or the call throws; this is printed as "null".
        val ignore = runCatching { pm?.isIgnoringBatteryOptimizations(app.packageName) }.getOrNull()
        // isBackgroundRestricted and appStandbyBucket exist only from API 28 (P); below that both
        // fields print as null.
        val bgRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
            }.getOrNull()
        } else {
            null
        }
        val standbyBucket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                (app.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)?.appStandbyBucket
            }.getOrNull()
        } else {
            null
        }
        // On a pre-P device, for example: "ignoreBattOpt=true bgRestricted=null standbyBucket=null
        // powerSave=false".
        return "ignoreBattOpt=$ignore bgRestricted=$bgRestricted standbyBucket=$standbyBucket powerSave=${pm?.isPowerSaveMode}"
    }
}
