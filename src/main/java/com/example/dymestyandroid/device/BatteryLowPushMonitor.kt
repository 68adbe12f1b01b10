/*
 * Watches the left and right battery levels reported by DeviceInfoManager and posts a
 * high-priority tray notification once per connection when both are low. start launches a loop on
 * the application scope that calls tick every five seconds; tick reads the connection flag and
 * levels, updates the shared per-connection notified flag and last-logged values, and calls
 * sendBatteryLowNotification, which checks permission and channel before notifying. start must run
 * before any tick because it sets the context the loop uses.
 */
package com.example.dymestyandroid.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.LocaleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Polls [DeviceInfoManager] battery fields every [POLL_INTERVAL_MS] and posts a low-battery tray
 * notification when **both** L and R are known and at or below [THRESHOLD_LOW].
 */
object BatteryLowPushMonitor {
    private const val TAG = "BatteryLowPushMonitor"
    private const val POLL_INTERVAL_MS = 5_000L
    private const val THRESHOLD_LOW = 30
    /**
     * Sentinel for nothing logged yet; battery readings below zero are treated as unknown.
     */
    private const val INVALID = -1
    private const val CHANNEL_ID = "battery_low_channel"
    /**
     * Fixed id, so a repeat post replaces the shown notification; it is also the PendingIntent
     * request code.
     */
    private const val NOTIFICATION_ID = 1002

    /**
     * Set on the first start and never cleared here, so later start calls only log and return.
     */
    @Volatile
    private var started = false

    private var pollJob: Job? = null
    private lateinit var appContext: Context

    /**
     * True once a notification was actually posted during the current connection; cleared on
     * disconnect so the next connection can alert again.
     */
    @Volatile
    private var notifiedThisConnection: Boolean = false

    /** Throttle: log only when L/R change or when bothLow (avoids one line per poll). */
    @Volatile
    private var lastLoggedLeft: Int = INVALID

    @Volatile
    private var lastLoggedRight: Int = INVALID

    fun start(context: Context) {
        if (started) {
            Timber.tag(TAG).i("%s", "start skipped already_started")
            return
        }
        started = true
        // Keeps the application context so the singleton does not retain the caller's own context.
        appContext = context.applicationContext
        ensureChannel(appContext)
        // The job runs until appScope is cancelled; isActive ends the loop and delay is also a
        // cancellation point.
        pollJob = RennorioApplication.appScope.launch(Dispatchers.Default) {
            Timber.tag(TAG).i(
                "%s",
                "poll_loop_begin intervalMs=$POLL_INTERVAL_MS thresholdLow=$THRESHOLD_LOW",
            )
            while (isActive) {
                tick()
                delay(POLL_INTERVAL_MS)
            }
            Timber.tag(TAG).i("%s", "poll_loop_end")
        }
        Timber.tag(TAG).i("%s", "started intervalMs=$POLL_INTERVAL_MS")
    }

    private fun tick() {
        if (!DeviceInfoManager.isConnected) {
            // Logs the reset only when there was state to clear, so repeated disconnected ticks
            // stay silent.
            if (notifiedThisConnection || lastLoggedLeft != INVALID || lastLoggedRight != INVALID) {
                Timber.tag(TAG).i(
                    "%s",
                    "tick reset reason=disconnected notified=$notifiedThisConnection",
                )
            }
            notifiedThisConnection = false
            lastLoggedLeft = INVALID
            lastLoggedRight = INVALID
            return
        }
        val left = DeviceInfoManager.batteryLeft
        val right = DeviceInfoManager.batteryRight
        // Waits until both sides report a level, even if one side is already low.
        if (left < 0 || right < 0) return

        // The threshold is inclusive: L=30 R=12 counts as both low, L=31 R=12 does not.
        val bothLow = left <= THRESHOLD_LOW && right <= THRESHOLD_LOW
        // While both are low this logs on every tick, every five seconds, not only on change.
        if (left != lastLoggedLeft || right != lastLoggedRight || bothLow) {
            Timber.tag(TAG).i(
                "%s",
                "tick L=$left R=$right bothLow=$bothLow notified=$notifiedThisConnection",
            )
            lastLoggedLeft = left
            lastLoggedRight = right
        }
        if (!bothLow) return
        if (notifiedThisConnection) return

        val posted = sendBatteryLowNotification(appContext)
        Timber.tag(TAG).i(
            "%s",
            "notify battery low posted=$posted L=$left R=$right",
        )
        // A failed post leaves the flag false, so the next tick tries again.
        if (posted) notifiedThisConnection = true
    }

    /**
     * Creates the channel only when absent, so its localized name is fixed at creation and later
     * language changes do not rename it.
     */
    private fun ensureChannel(context: Context) {
        val localized = LocaleManager.wrapContext(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = nm.getNotificationChannel(CHANNEL_ID)
        if (existing == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                localized.getString(R.string.battery_low),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { enableVibration(true) }
            nm.createNotificationChannel(channel)
            Timber.tag(TAG).i("%s", "channel_created id=$CHANNEL_ID")
        }
    }

    /**
     * Returns whether the notification reached NotificationManager; false when permission or
     * settings block it or notify throws SecurityException.
     */
    private fun sendBatteryLowNotification(context: Context): Boolean {
        if (!canPostNotifications(context)) return false
        // Recreates the channel if it was deleted after start.
        ensureChannel(context)
        val localized = LocaleManager.wrapContext(context)
        val title = localized.getString(R.string.battery_low)
        // Tapping brings MainActivity forward, reusing an instance already on top instead of
        // stacking a new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A mutability flag is mandatory from Android 12; UPDATE_CURRENT refreshes an existing
        // PendingIntent with the same request code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo_small)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        return try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, notification)
            true
        } catch (e: SecurityException) {
            Timber.tag(TAG).w("%s", "notify failed SecurityException: ${e.message}")
            false
        }
    }

    private fun canPostNotifications(context: Context): Boolean {
        // The runtime POST_NOTIFICATIONS permission exists only from Android 13; older versions go
        // straight to the settings check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = android.Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(context, perm) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Timber.tag(TAG).w("%s", "skip notify: POST_NOTIFICATIONS not granted")
                return false
            }
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Catches notifications switched off for the app, which the permission check alone does
        // not reveal.
        if (!notificationManager.areNotificationsEnabled()) {
            Timber.tag(TAG).w("%s", "skip notify: notifications disabled")
            return false
        }
        return true
    }
}
