/*
 * Mirrors the headset-side Bridge recording state into a recording-progress notification,
 * refreshed periodically. `onBleRecState` stores the session fields, makes sure the notification
 * channel exists and starts the periodic task through `SessionOverlayTickSupport`. Each `tickOnce`
 * then shows whole seconds: a frozen value if one is set, otherwise the accumulated time plus the
 * running segment. A freeze holds until a state update with a different start time arrives, or a
 * stopped state arrives. When the session is inactive, a tick dismisses the notification and stops
 * the task.
 */
package com.example.dymestyandroid.service

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.R
import com.example.dymestyandroid.locale.LocaleManager
import kotlin.ranges.coerceAtLeast

/**
 * 录音（Bridge）会话悬浮计时器，支持暂停与结算锁定（[freezeAtCurrentElapsed] / [freezeAtElapsedMs]）。
 *
 * [start]：启动周期 tick。
 * [onBleRecState]：同步耳机侧录音状态，录音中时拉起周期刷新。
 * [freezeAtCurrentElapsed]：锁定为当前显示时长。
 * [freezeAtElapsedMs]：锁定为给定的 elapsedMs。
 * [stop]：停止周期任务。
 */
object BridgeRecordingOverlayTicker {

    /**
     * Set only by `start`; `tickOnce` and `stop` return early while it is null.
     */
    private var appContext: Context? = null

    /**
     * Acts as the session identity: 0 or less means no session, and a change of value clears any
     * freeze.
     */
    @Volatile
    private var bridgeRecordingStartWallMs: Long = 0L
    @Volatile
    private var bridgeIsPaused: Boolean = false
    @Volatile
    private var bridgeAccumulatedMs: Long = 0L     // 已录制的有效时长（暂停时停止增长）
    /**
     * Compared against `SystemClock.elapsedRealtime()`, so the caller must supply it on that
     * clock.
     */
    @Volatile
    private var bridgeSegmentT0Er: Long = 0L       // 上一次恢复时的 elapsedRealtime（暂停时为 0）
    @Volatile
    private var bridgeRecordingActive: Boolean = false
    /**
     * When non-null, `tickOnce` shows this instead of the live time; only `onBleRecState` clears
     * it.
     */
    @Volatile
    private var frozenElapsedSec: Int? = null

    /**
     * Kept as one instance, so `start` and `stop` pass the same function object.
     */
    private val tickCallback: () -> Unit = { tickOnce() }

    fun start(context: Context) {
        val app = context.applicationContext
        appContext = LocaleManager.wrapContext(app)
        SessionOverlayTickSupport.start(appContext!!, tickCallback)
    }

    fun stop() {
        // Calling `stop` before any `start` does nothing.
        val ctx = appContext ?: return
        SessionOverlayTickSupport.stop(ctx, tickCallback)
    }

    /**
     * Example: accumulated 30000 ms with a segment begun 5000 ms ago gives 35000 ms. While paused
     * the segment start is 0, so only the accumulated 30000 counts.
     */
    private fun effectiveElapsedMs(nowEr: Long = SystemClock.elapsedRealtime()): Long {
        if (!bridgeRecordingActive || bridgeRecordingStartWallMs <= 0L) return 0L
        // A segment start later than `nowEr` counts as 0 rather than subtracting time.
        val live = if (bridgeSegmentT0Er > 0L) (nowEr - bridgeSegmentT0Er).coerceAtLeast(0L) else 0L
        return (bridgeAccumulatedMs + live).coerceAtLeast(0L)
    }

    /** 锁定为当前显示的时长；已锁定时只刷新一次。 */
    fun freezeAtCurrentElapsed() {
        // An existing freeze is never overwritten; the call only redraws.
        if (frozenElapsedSec != null) {
            tickOnce()
            return
        }
        if (!bridgeRecordingActive || bridgeRecordingStartWallMs <= 0L) return
        // Integer division truncates, so 35999 ms shows as 35 s.
        frozenElapsedSec = (effectiveElapsedMs() / 1000).toInt().coerceAtLeast(0)
        tickOnce()
    }

    /** 按给定的 elapsedMs 设置锁定时长；为负时退回到当前时长。 */
    fun freezeAtElapsedMs(elapsedMs: Long) {
        if (frozenElapsedSec != null) {
            tickOnce()
            return
        }
        // A negative value falls back to the live time, or to nothing if no session is active.
        if (elapsedMs < 0L) {
            freezeAtCurrentElapsed()
            return
        }
        // Example: 125400 ms locks the display at 125 s.
        frozenElapsedSec = (elapsedMs / 1000).toInt().coerceAtLeast(0)
        tickOnce()
    }

    private fun tickOnce() {
        val ctx = appContext ?: return
        // A tick after the session ends clears the notification and stops the periodic task
        // itself.
        if (!bridgeRecordingActive || bridgeRecordingStartWallMs <= 0L) {
            RecordingProgressNotifier.dismiss(ctx)
            stop()
            return
        }
        val sec = frozenElapsedSec ?: (effectiveElapsedMs() / 1000).toInt().coerceAtLeast(0)
        // The status follows the pause flag even while the seconds are frozen.
        val status = if (bridgeIsPaused) {
            ctx.getString(R.string.recording_notification_paused)
        } else {
            ctx.getString(R.string.recording_notification_status)
        }
        RecordingProgressNotifier.showRecordingInProgress(ctx, status, sec)
    }

    fun onBleRecState(
        context: Context,
        running: Boolean,
        startedAtWallMs: Long,
        isPaused: Boolean = false,
        accumulatedMs: Long = 0L,
        segmentT0Er: Long = 0L,
        pausedAt: Long = 0L,
        pausedTotalMs: Long = 0L
    ) {
        // A stopped or invalid state resets every field, including the freeze.
        if (!running || startedAtWallMs <= 0L) {
            bridgeRecordingActive = false
            bridgeRecordingStartWallMs = 0L
            bridgeIsPaused = false
            bridgeAccumulatedMs = 0L
            bridgeSegmentT0Er = 0L
            frozenElapsedSec = null
            stop()
            RecordingProgressNotifier.dismiss(LocaleManager.wrapContext(context.applicationContext))
            return
        }
        // The same start time keeps the freeze, so repeated state updates after finalizing don't
        // restart the clock. A new start time is treated as a new session.
        if (bridgeRecordingStartWallMs > 0L && bridgeRecordingStartWallMs != startedAtWallMs) {
            frozenElapsedSec = null
        }
        bridgeRecordingActive = true
        bridgeRecordingStartWallMs = startedAtWallMs
        bridgeIsPaused = isPaused
        bridgeAccumulatedMs = accumulatedMs.coerceAtLeast(0L)
        // While paused the segment start is stored as 0, so `effectiveElapsedMs` adds no live
        // part.
        bridgeSegmentT0Er = if (!isPaused) segmentT0Er.coerceAtLeast(0L) else 0L
        val app = context.applicationContext
        val ctx = LocaleManager.wrapContext(app)
        RecordingProgressNotifier.ensureChannel(ctx)
        start(context)
        // Ticks immediately so the notification reflects the new state without waiting for the
        // next period.
        tickOnce()
    }

    /** Bridge 录音是否活动中 */
    val isBridgeRecordingActive: Boolean
        get() = bridgeRecordingActive && bridgeRecordingStartWallMs > 0L

    /** 是否已结算锁定（finalize frozen） */
    val isFinalizeFrozen: Boolean
        get() = frozenElapsedSec != null

    /** 询问 Bridge 当前录音状态 */
    fun requestBleRecStateQuery(context: Context) {
        val appCtx = context.applicationContext
        val qi = Intent(appCtx, RecordingService::class.java).apply {
            action = "com.rennorio.blebridge.action.QUERY_REC_STATE"
        }
        // Any exception from starting the service is swallowed, so a failed query is silent.
        runCatching { appCtx.startForegroundService(qi) }
    }
}
