/*
 * Keeps a translation session's timer notification and overlay updated. `start` records the
 * language labels and an `elapsedRealtime` start point, then registers `tickOnce` with
 * `SessionOverlayTickSupport`. Each tick passes these to
 * `VoiceSessionService.refreshTranslationNotification`. `stop` clears the state and unregisters
 * the tick. If the foreground service is ready, it marks the notification inactive and hides the
 * overlay; otherwise it dismisses the notification.
 */
package com.example.dymestyandroid.service

import android.content.Context
import android.os.SystemClock
import com.example.dymestyandroid.locale.LocaleManager
import kotlin.ranges.coerceAtMost

/**
 * 翻译会话通知 + 悬浮计时条（与录音栏类似）。
 *
 * [start]：记录源/目标语言与会话起点（elapsedRealtime）。
 * [tickOnce]：由 [SessionOverlayTickSupport] 周期调用，刷新通知与悬浮条。
 * [stop]：停止周期任务并关闭悬浮条 / 通知。
 */
object TranslationOverlayTicker {

    private var appContext: Context? = null
    private var sourceLangDisplay: String = ""
    private var targetLangDisplay: String = ""
    @Volatile
    private var sessionStartElapsedMs: Long = 0L
    @Volatile
    private var active: Boolean = false

    private val tickCallback: () -> Unit = { tickOnce() }

    fun start(
        context: Context,
        sourceLangDisplay: String,
        targetLangDisplay: String,
        sessionStartElapsedRealtimeMs: Long = SystemClock.elapsedRealtime()
    ) {
        val app = context.applicationContext
        appContext = LocaleManager.wrapContext(app)
        this.sourceLangDisplay = sourceLangDisplay
        this.targetLangDisplay = targetLangDisplay
        // A start time in the future is clamped to now, so elapsed time can't go negative.
        sessionStartElapsedMs = sessionStartElapsedRealtimeMs.coerceAtMost(SystemClock.elapsedRealtime())
        active = true
        SessionOverlayTickSupport.start(appContext!!, tickCallback)
    }

    fun stop(context: Context) {
        active = false
        sessionStartElapsedMs = 0L
        SessionOverlayTickSupport.stop(context, tickCallback)
        // Falls back to a freshly wrapped context when `start` never ran.
        val lc = appContext ?: LocaleManager.wrapContext(context.applicationContext)
        if (VoiceSessionService.isForegroundReady()) {
            TranslationProgressNotifier.markSessionInactive()
            FloatingSessionTimerOverlay.hideTranslation(lc)
        } else {
            TranslationProgressNotifier.dismiss(lc)
        }
        // Clearing the context makes any later tick return early.
        appContext = null
    }

    fun isActive(): Boolean = active && sessionStartElapsedMs > 0L

    private fun tickOnce() {
        val ctx = appContext ?: return
        // A tick that finds the session inactive shuts everything down through `stop`.
        if (!active || sessionStartElapsedMs <= 0L) {
            stop(ctx)
            return
        }
        VoiceSessionService.refreshTranslationNotification(
            ctx,
            sourceLangDisplay,
            targetLangDisplay,
            sessionStartElapsedMs
        )
    }
}
