/*
 * Pauses and resumes a recording session and runs a single guarded finalize. Pause and resume both
 * run under recMutex, so each one's flag changes, persisted state and reply happen as one step.
 * Resume first tries a soft resume of the existing capture pipeline. Failing that, it clears the
 * pause and starts a new segment once the lock is released. scoReleasePending keeps the Bluetooth
 * SCO route across a pause: resume consumes it to decide whether the new segment reuses the route,
 * and a delayed release job checks it before releasing.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import android.os.SystemClock
import com.rennorio.blebridge.audio.BridgeAudioRouteHold
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class RecordingService : Service() {

    // 统一 TAG：用于所有录音链路日志过滤
    internal val TAG = "BrideBLE.Service"

    @Volatile
    private var isPaused = false
    @Volatile
    private var pausedByAudioFocus = false
    @Volatile
    internal var usingPhoneMic = false         // true=手机麦, false=蓝牙麦
    @Volatile
    private var pausedWhileUsingPhoneMic = false
    @Volatile
    private var pendingAutoFinalize = false
    /**
     * Wall-clock time of the current pause, 0 when not paused; segmentT0Er comes from
     * SystemClock.elapsedRealtime, a different clock.
     */
    private var pausedAt = 0L
    private var pausedTotalMs = 0L
    private var segmentT0Er = 0L
    private val segmentPaths = mutableListOf<String>()

    /**
     * kotlinx Mutex is not reentrant, so code already inside withLock must not lock it again.
     */
    private val recMutex = Mutex()
    @Volatile
    private var finalizeReason: String = "none"
    internal var sessionStartedAt: Long = 0L
    private var currentFile: File? = null
    internal var capturePipeline: CaptureAudioPipeline? = null

    private suspend fun pauseRecordingWork(byAudioFocus: Boolean = false) {
        recMutex.withLock {
            if (isPaused) { Timber.tag(TAG).w("⚠️ 已暂停，忽略 PAUSE"); replyRecState("pause_noop"); return }
            // A session counts as existing if there is a pipeline, a saved segment or a start
            // time; with none of these the call returns without any reply.
            if (capturePipeline == null && segmentPaths.isEmpty() && sessionStartedAt <= 0L) { Timber.tag(TAG).w("⚠️ 无会话可暂停"); return }

            // Captured before any state changes, so the SCO branch below acts on the mic in use
            // when the pause began.
            val pauseWasPhoneMic = usingPhoneMic
            pausedWhileUsingPhoneMic = usingPhoneMic

            // The running segment's elapsed time is committed before isPaused flips, so it is
            // counted for the session.
            commitCurrentSegmentElapsedLocked()
            isPaused = true
            pausedByAudioFocus = byAudioFocus
            pausedAt = System.currentTimeMillis()
            pendingAutoFinalize = false
            // State is persisted before the pipeline is touched, so a pauseSoft failure still
            // leaves the pause recorded.
            persistRecState(true, sessionStartedAt, true, pausedAt, pausedTotalMs)
            replyRecState(if (byAudioFocus) "PAUSE_AUDIO_FOCUS" else "PAUSE")

            capturePipeline?.let {
                try {
                    it.pauseSoft()
                    Timber.tag(TAG).i("⏸️ CaptureAudioPipeline.pauseSoft() OK focus=$byAudioFocus file=${currentFile?.name}")
                } catch (e: Throwable) {
                    Timber.tag(TAG).e(e, "%s", "❌ pauseSoft failed → seal fallback: ${e.message}")
                    // If the soft pause throws, the segment is sealed instead; the last flag is
                    // true for a user pause and false for an audio-focus pause.
                    sealCurrentSegmentLocked(
                        if (byAudioFocus) "pause_fallback_seal_focus" else "pause_fallback_seal",
                        false,
                        !byAudioFocus
                    )
                }
            }

            stopLevelSampler()
            cancelDeferredScoRelease()
            // With the Bluetooth mic, pending is set so a later resume reuses the SCO route; with
            // the phone mic it is cleared so resume will not.
            if (!pauseWasPhoneMic) {
                scoReleasePending.set(true)
                BridgeAudioRouteHold.mark(this@RecordingService, "pause_keep_sco")
                // 暂停时不释放 SCO，RESUME 时复用已建立的路由。
            } else {
                scoReleasePending.set(false)
                BridgeAudioRouteHold.mark(this@RecordingService, "pause_keep_route")
            }
        }
    }

    private suspend fun resumeRecordingWork() {
        var reuseSco = false
        recMutex.withLock {
            if (!isPaused || sessionStartedAt <= 0L) {
                Timber.tag(TAG).w("⚠️ 非暂停态，忽略 RESUME isPaused=$isPaused session=$sessionStartedAt")
                replyRecState("resume_noop")
                return
            }

            // getAndSet consumes the flag, so only this resume reuses the route, and a pending
            // deferred release job then finds it false and skips.
            reuseSco = scoReleasePending.getAndSet(false)
            cancelDeferredScoRelease()

            val pipeline = capturePipeline
            if (pipeline != null) {
                try {
                    pipeline.resumeSoft()
                    isPaused = false
                    pausedByAudioFocus = false
                    pausedAt = 0L
                    // Starts a fresh segment timer, so the paused interval between the commit at
                    // pause and now is not counted.
                    segmentT0Er = SystemClock.elapsedRealtime()
                    persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
                    startLevelSampler()
                    replyRecState("RESUME")
                    pausedWhileUsingPhoneMic = false
                    Timber.tag(TAG).i("▶️ CaptureAudioPipeline.resumeSoft() OK file=${currentFile?.name}")
                    // withLock is inline, so this returns from resumeRecordingWork itself and
                    // skips the new-segment path below.
                    return
                } catch (e: Throwable) {
                    Timber.tag(TAG).e(e, "%s", "❌ resumeSoft failed → new segment fallback: ${e.message}")
                    // runCatching stops a failing seal from aborting the fallback; the pause is
                    // still cleared and a new segment started.
                    runCatching { sealCurrentSegmentLocked("resume_fail_seal", false, false) }
                }
            }

            // 没有可恢复的管线（或恢复失败）：清除暂停态，随后开新段
            isPaused = false
            pausedByAudioFocus = false
            pausedAt = 0L
            persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
        }
        // recMutex is released by this point, so startRecordingWork does not run under the lock.
        Timber.tag(TAG).w("▶️ resume_after_process_death_new_segment reuseSco=${reuseSco}")
        // reuseSco 告诉新段是否复用暂停期保留的 SCO 路由。
        startRecordingWork(
            true,
            reuseSco,
            false,
            "resume_after_process_death_new_segment"
        )
        pausedWhileUsingPhoneMic = false
    }

    /**
     * Releases SCO only if the session is still paused when the job runs and pending was not
     * consumed meanwhile; even with a 0 ms delay, this check runs in the launched job and not
     * inline.
     */
    private fun scheduleDeferredScoRelease() {
        cancelDeferredScoRelease()
        scoReleasePending.set(true)
        deferredScoReleaseJob = serviceScope.launch(Dispatchers.IO) {
            delay(DEFERRED_SCO_RELEASE_MS)
            if (!isPaused || sessionStartedAt <= 0L) {
                Timber.tag(TAG).i("🔇 deferred SCO release skipped (not paused anymore)")
                return@launch
            }
            if (scoReleasePending.get()) {
                Timber.tag(TAG).i("🔇 deferred SCO release after ${DEFERRED_SCO_RELEASE_MS}ms pause")
                scoReleasePending.set(false)
                releaseBluetoothSCO()
            } else {
                Timber.tag(TAG).i("🔇 deferred SCO release skipped (pending cleared)")
            }
        }
    }

    private fun cancelDeferredScoRelease() {
        deferredScoReleaseJob?.cancel()
        deferredScoReleaseJob = null
    }

    /**
     * Unlike cancelDeferredScoRelease, this also clears pending, so a later resume will not reuse
     * the route.
     */
    private fun cancelDeferredScoReleasePending() {
        cancelDeferredScoRelease()
        scoReleasePending.set(false)
    }

    private suspend fun finalizeSessionWork(reason: String = "unknown") {
        if (forceAbortRequested) {
            Timber.tag(TAG).w("🏁 finalizeSessionWork skipped (force abort) incoming=$reason")
            return
        }
        // 只允许一个 finalize 流程在跑，后来者只回报状态
        if (!finalizeInProgress.compareAndSet(false, true)) {
            Timber.tag(TAG).i("🏁 finalizeSessionWork skipped (already in progress) incoming=$reason current=$finalizeReason")
            captureFinalizeElapsedIfNeeded()
            replyRecState("finalizing")
            return
        }
        // A blank reason, such as "  ", is recorded as unknown.
        finalizeReason = if (reason.isBlank()) "unknown" else reason
        Timber.tag(TAG).w("🏁 STOP_ROOT=$finalizeReason → begin finalizeSessionWork")
        try {
            // Checked again after taking the guard, because the flag may have been set in between;
            // the finally block still clears finalizeInProgress.
            if (forceAbortRequested) {
                Timber.tag(TAG).w("🏁 finalizeSessionWork aborted before body")
                return
            }
            finalizeSessionWorkBody()
        } finally {
            finalizeInProgress.set(false)
        }
    }

    private val finalizeInProgress = AtomicBoolean(false)
    private val scoReleasePending = AtomicBoolean(false)
    private var deferredScoReleaseJob: Job? = null
    @Volatile
    private var forceAbortRequested: Boolean = false
    private val DEFERRED_SCO_RELEASE_MS = 0L

}
