/*
 * Keeps a translation session running as a microphone-type foreground service that also holds a
 * partial wake lock. Callers use the companion's start, which sends ACTION_START through
 * startForegroundService, and stop, which sends ACTION_STOP. onStartCommand sends start intents to
 * promoteForeground, which builds the progress notification through TranslationProgressNotifier,
 * enters the foreground and then takes the wake lock. stopSession undoes both steps and stops the
 * service. The foregroundStarted flag and the wakeLock field are the shared state that guards
 * against repeated starts and stops.
 */
package com.example.dymestyandroid.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.R
import timber.log.Timber

/**
 * Foreground service (microphone type) while a translation session is active.
 */
class TranslationSessionService : Service() {

    /**
     * Set only after startForeground succeeds. While it is set, promoteForeground returns at once,
     * so a second start intent neither rebuilds the notification nor calls startForeground again.
     */
    private var foregroundStarted = false
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A missing action (e.g. sticky restart with a null intent) is treated as a start.
            ACTION_START, null -> {
                val source = intent?.getStringExtra(EXTRA_SOURCE_LANG).orEmpty()
                val target = intent?.getStringExtra(EXTRA_TARGET_LANG).orEmpty()
                // getLongExtra falls back to the current elapsed time when the extra is absent,
                // and the elvis covers a null intent. In both cases the notification's timer
                // counts from now.
                val sessionStartMs =
                    intent?.getLongExtra(EXTRA_SESSION_START_ELAPSED, SystemClock.elapsedRealtime())
                        ?: SystemClock.elapsedRealtime()
                promoteForeground(source, target, sessionStartMs)
            }
            ACTION_STOP -> {
                stopSession()
                // NOT_STICKY keeps the system from recreating the service after an explicit stop.
                // The start and unknown-action paths return STICKY instead.
                return START_NOT_STICKY
            }
            else -> {
                Timber.tag(TAG).w("unknown action=${intent.action}")
            }
        }
        return START_STICKY
    }

    private fun promoteForeground(
        sourceLangDisplay: String,
        targetLangDisplay: String,
        sessionStartElapsedRealtimeMs: Long,
    ) {
        if (foregroundStarted) return
        TranslationProgressNotifier.ensureChannel(this)
        // Blank names fall back to defaults. A sticky restart with a null intent yields empty
        // strings, so the title comes from the default resource and the text is "—".
        val title = sourceLangDisplay.ifBlank { getString(R.string.translation_progress_default_title) }
        val text = targetLangDisplay.ifBlank { "—" }
        val notification =
            TranslationProgressNotifier.buildTranslationInProgressNotification(
                context = this,
                sourceLangDisplay = title,
                targetLangDisplay = text,
                sessionStartElapsedRealtimeMs = sessionStartElapsedRealtimeMs,
            )
        TranslationProgressNotifier.markSessionActive()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    TranslationProgressNotifier.NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(TranslationProgressNotifier.NOTIFICATION_ID, notification)
            }
            foregroundStarted = true
            Timber.tag(TAG).i("startForeground microphone ok")
        } catch (e: Throwable) {
            Timber.tag(TAG).e(e, "startForeground failed: %s", e.message)
            stopSelf()
            return
        }
        acquireWakeLock()
    }

    private fun stopSession() {
        releaseWakeLock()
        if (foregroundStarted) {
            try {
                // Removes the notification along with the foreground state. Errors are swallowed
                // so the flag reset, dismiss and stopSelf still run.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (_: Throwable) {
            }
            foregroundStarted = false
        }
        // Called whether or not foreground ever started.
        TranslationProgressNotifier.dismiss(this)
        stopSelf()
        Timber.tag(TAG).i("session stopped")
    }

    override fun onDestroy() {
        // Releases again here because a service ended by stopService or by the system skips
        // stopSession, and the lock would otherwise stay held.
        releaseWakeLock()
        foregroundStarted = false
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    private fun acquireWakeLock() {
        // The lock is acquired without a timeout, so it stays held until releaseWakeLock runs.
        if (wakeLock?.isHeld == true) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rennorio::TranslationSessionWakelock").apply {
                    // Because the lock is not reference counted, one release frees it no matter
                    // how often acquire ran.
                    setReferenceCounted(false)
                    acquire()
                }
            Timber.tag(TAG).d("Partial wakelock acquired")
        } catch (e: Throwable) {
            Timber.tag(TAG).w("acquireWakeLock failed: %s", e.message)
        }
    }

    private fun releaseWakeLock() {
        try {
            // Releases only a held lock. The field is cleared either way, so the next acquire
            // creates a fresh lock.
            wakeLock?.takeIf { it.isHeld }?.release()
            wakeLock = null
            Timber.tag(TAG).d("Partial wakelock released")
        } catch (_: Throwable) {
        }
    }

    companion object {
        private const val TAG = "TranslationSessionSvc"
        const val ACTION_START = "com.example.dymestyandroid.translation.SESSION_START"
        const val ACTION_STOP = "com.example.dymestyandroid.translation.SESSION_STOP"
        const val EXTRA_SOURCE_LANG = "sourceLangDisplay"
        const val EXTRA_TARGET_LANG = "targetLangDisplay"
        const val EXTRA_SESSION_START_ELAPSED = "sessionStartElapsedRealtimeMs"

        fun start(
            context: Context,
            sourceLangDisplay: String,
            targetLangDisplay: String,
            sessionStartElapsedRealtimeMs: Long = SystemClock.elapsedRealtime(),
        ) {
            val intent =
                Intent(context, TranslationSessionService::class.java).apply {
                    action = ACTION_START
                    putExtra(EXTRA_SOURCE_LANG, sourceLangDisplay)
                    putExtra(EXTRA_TARGET_LANG, targetLangDisplay)
                    putExtra(EXTRA_SESSION_START_ELAPSED, sessionStartElapsedRealtimeMs)
                }
            // startForegroundService obliges the service to call startForeground shortly after,
            // which the start path does in promoteForeground.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent =
                Intent(context, TranslationSessionService::class.java).apply {
                    action = ACTION_STOP
                }
            try {
                // Delivers ACTION_STOP so the full stopSession teardown runs. If the system
                // rejects the call, stopService ends the service directly, and cleanup then relies
                // on onDestroy.
                context.startService(intent)
            } catch (e: Throwable) {
                Timber.tag(TAG).w("stop via startService failed: %s", e.message)
                context.stopService(Intent(context, TranslationSessionService::class.java))
            }
        }
    }
}
