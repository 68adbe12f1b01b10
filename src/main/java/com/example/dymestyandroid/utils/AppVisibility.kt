/*
 * Tracks whether the app process as a whole is visible, by observing ProcessLifecycleOwner after
 * ensureRegistered has been called. The callbacks set a shared volatile flag that isForeground
 * reads, and they log and flush analytics. Until a context has been supplied, onStart and onStop
 * skip the steps that need it and run only the parts that do not.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.dymestyandroid.analytics.AnalyticsPendingFlush
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.logging.ClientDailyLog
import com.example.dymestyandroid.logging.SessionEnvObserver
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Process-level foreground signal, driven by [ProcessLifecycleOwner], that
 * logs foreground/background analytics and flushes pending logs.
 */
object AppVisibility : DefaultLifecycleObserver {

    /**
     * Volatile, so a reader on any thread sees the last value written by the lifecycle callbacks.
     */
    @Volatile
    private var isForeground: Boolean = false

    /**
     * Application context captured from [ensureRegistered].
     */
    @Volatile
    internal var appContext: Context? = null
        private set

    private val registered = AtomicBoolean(false)

    fun isForeground(): Boolean = isForeground

    /**
     * Stores the application context of [context], if given, and subscribes
     * [AppVisibility] to [ProcessLifecycleOwner] once; later calls only
     * update the stored context.
     */
    fun ensureRegistered(context: Context? = null) {
        context?.applicationContext?.let { appContext = it }
        // compareAndSet lets only the first caller add the observer, even if two threads race
        // here.
        if (registered.compareAndSet(false, true)) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
        Timber.tag("SessionEnv").i(
            "fg=true active=%s",
            SessionEnvObserver.activeSummary()
        )
        // Runs even while appContext is null, unlike the app event and daily-log flush below.
        AnalyticsPendingFlush.flushAll("app_foreground")
        appContext?.let { ctx ->
            ModuleAnalytics.logApp(ctx, "app_foreground")
            ClientDailyLog.flush(ctx)
        }
        SessionEnvObserver.onAppForeground()
    }

    /**
     * Unlike onStart, this does not flush pending analytics; it records only the background event
     * and flushes the daily log.
     */
    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
        Timber.tag("SessionEnv").i(
            "fg=false active=%s",
            SessionEnvObserver.activeSummary()
        )
        appContext?.let { ctx ->
            ModuleAnalytics.logApp(ctx, "app_background")
            ClientDailyLog.flush(ctx)
        }
    }
}
