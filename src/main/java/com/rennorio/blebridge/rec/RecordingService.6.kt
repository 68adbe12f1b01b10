/*
 * Keeps a recording session alive while audio capture moves between the phone mic and the glasses
 * mic. Both directions follow the same pattern: check and update flags under recMutex, seal the
 * current segment, persist the session state, then start a new resume segment through
 * startRecordingWork with a chosen microphone. A switch to the glasses mic that ends on the phone
 * mic schedules a delayed retry that calls the switch again. A glasses disconnect clears the
 * switch flags, so a later reconnect can switch again.
 */
package com.rennorio.blebridge.rec

import android.app.Service
import com.rennorio.blebridge.audio.CaptureAudioPipeline
import com.rennorio.blebridge.ble.BleConnectionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class RecordingService : Service() {

    val TAG: String

    // ==================== State ====================

    /** true = capturing from the phone mic rather than the glasses mic. */
    @Volatile var usingPhoneMic = false
        private set

    /**
     * A value greater than zero marks an active session; both switch paths skip their work when it
     * is zero or less.
     */
    var sessionStartedAt: Long = 0L
        private set

    // ==================== Audio ====================

    var capturePipeline: CaptureAudioPipeline? = null
    @Volatile private var isPaused = false
    private var pausedAt = 0L
    /**
     * Accumulated paused time, passed unchanged to persistRecState on every switch, so a new
     * segment does not reset it.
     */
    private var pausedTotalMs = 0L
    @Volatile private var pausedByAudioFocus = false
    /**
     * Counts the retries scheduled in the current attempt sequence; it is capped at two and reset
     * to zero by a successful switch or a glasses disconnect.
     */
    var glassesSwitchRetryCount = 0
        private set
    private var glassesSwitchRetryJob: Job? = null
    /**
     * Set only between the first lock and the finally block of switchToGlassesMicWork, so a
     * concurrent or retried call returns early instead of starting a second switch.
     */
    @Volatile private var isSwitchingToGlassesMic = false

    /** true = already switched to the glasses mic in this session. */
    @Volatile var didAutoSwitchToGlassesMic = false

    /** Serializes recording state changes across start/switch/fallback work. */
    private val recMutex = Mutex()

    /** Moves capture from the phone mic to the glasses mic once the glasses are connected; retries if SCO is not ready. */
    suspend fun switchToGlassesMicWork() {
        // The guard checks and the claim of isSwitchingToGlassesMic happen in one critical
        // section, so two callers cannot both pass the checks.
        val proceed = recMutex.withLock {
            if (isSwitchingToGlassesMic) { Timber.tag(TAG).i("👓 switch glasses: already switching, skip"); return@withLock false }
            if (didAutoSwitchToGlassesMic || !usingPhoneMic) { Timber.tag(TAG).i("👓 switch glasses: skip didSwitch=$didAutoSwitchToGlassesMic usingPhone=$usingPhoneMic"); return@withLock false }
            val pipe = capturePipeline
            if (pipe == null || sessionStartedAt <= 0L) { Timber.tag(TAG).i("👓 switch glasses: skip (no capturePipeline) rec=${capturePipeline != null} paused=$isPaused session=$sessionStartedAt"); return@withLock false }
            if (!isGlassesConnected()) { Timber.tag(TAG).i("👓 switch glasses: skip (glasses not connected)"); return@withLock false }
            isSwitchingToGlassesMic = true
            true
        }
        if (!proceed) return
        try {
            cancelDeferredScoReleasePending()
            // Sealing clears the pause state because the next segment starts out running; a
            // segment sealed while paused becomes the device-switch boundary.
            recMutex.withLock {
                if (capturePipeline != null) {
                    if (isPaused) Timber.tag(TAG).i("👓 switch glasses: seal while paused → device-switch segment")
                    sealCurrentSegmentLocked("auto_switch_glasses", false)
                    isPaused = false; pausedAt = 0L; pausedByAudioFocus = false
                }
                persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
            }
            val scoOk = tryEnableBluetoothSCO()
            Timber.tag(TAG).i("👓 switch glasses: SCO=$scoOk")
            // With SCO ready start on the glasses mic, otherwise stay on the phone mic.
            startRecordingWork(isResumeSegment = true, scoAlreadyReady = scoOk, forcePhoneMic = !scoOk, notifyUi = false)
            // Success is judged after startRecordingWork, because that call may still leave
            // capture on the phone mic or paused even when SCO was ready.
            val switched = recMutex.withLock {
                scoOk && capturePipeline != null && !usingPhoneMic && !isPaused
            }
            if (switched) {
                didAutoSwitchToGlassesMic = true
                glassesSwitchRetryCount = 0
                glassesSwitchRetryJob?.cancel(); glassesSwitchRetryJob = null
                persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
                try {
                    BleConnectionManager.sendStartWithAck()
                    Timber.tag(TAG).i("👓 switch glasses: done, resent 0x08 (silent UI)")
                } catch (ex: Throwable) {
                    Timber.tag(TAG).w("👓 switch glasses: send 0x08 failed: ${ex.message}")
                }
            } else if (usingPhoneMic && capturePipeline != null && !isPaused) {
                scheduleGlassesSwitchRetry()
            }
        } finally {
            isSwitchingToGlassesMic = false
        }
    }

    /** Retries the glasses mic switch with a short backoff, at most twice. */
    private fun scheduleGlassesSwitchRetry() {
        if (didAutoSwitchToGlassesMic || !usingPhoneMic) return
        if (glassesSwitchRetryCount >= 2) { Timber.tag(TAG).i("👓 switch glasses: retry exhausted"); return }
        glassesSwitchRetryCount++
        val delayMs = if (glassesSwitchRetryCount == 1) 2_500L else 5_000L
        glassesSwitchRetryJob?.cancel()
        glassesSwitchRetryJob = serviceScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // The conditions are checked again after the delay, because a disconnect, pause or
            // successful switch may have happened in the meantime; switchToGlassesMicWork then
            // checks them once more under the lock.
            if (!didAutoSwitchToGlassesMic && usingPhoneMic && capturePipeline != null && !isPaused && isGlassesConnected()) {
                switchToGlassesMicWork()
            }
        }
    }

    /** Glasses disconnected during recording: fall back to the phone mic without finalizing the session. */
    private suspend fun onGlassesDisconnectedDuringRecordingWork() {
        cancelDeferredScoReleasePending()
        val needPhoneFallback = recMutex.withLock {
            if (sessionStartedAt <= 0L) { Timber.tag(TAG).i("👓 glasses disconnect: no active session"); return@withLock false }
            val wasUsingGlassesMic = !usingPhoneMic
            didAutoSwitchToGlassesMic = false
            glassesSwitchRetryCount = 0
            glassesSwitchRetryJob?.cancel(); glassesSwitchRetryJob = null
            usingPhoneMic = true
            persistRecState(true, sessionStartedAt, isPaused, pausedAt, pausedTotalMs)
            // If a switch is in progress, it is left to finish on its own, and a session already
            // on the phone mic needs no new segment; in both cases only SCO is released.
            val need = !isSwitchingToGlassesMic && wasUsingGlassesMic && capturePipeline != null
            Timber.tag(TAG).i("👓 glasses disconnect: reset switch flags, needPhoneFallback=$need switching=$isSwitchingToGlassesMic wasGlassesMic=$wasUsingGlassesMic hasRecorder=${capturePipeline != null} paused=$isPaused (断连不结束录音；仅切手机麦)")
            need
        }
        if (!needPhoneFallback) {
            Timber.tag(TAG).i("👓 glasses disconnect: no phone fallback needed → keep session")
            releaseBluetoothSCO()
            return
        }

        val wasPaused = recMutex.withLock {
            val paused = isPaused
            if (capturePipeline != null) {
                if (paused) Timber.tag(TAG).i("👓 glasses disconnect: seal while paused → device-switch segment")
                sealCurrentSegmentLocked("glasses_disconnect", true)
                isPaused = false; pausedAt = 0L; pausedByAudioFocus = false
            }
            persistRecState(true, sessionStartedAt, false, 0L, pausedTotalMs)
            paused
        }
        // Start a new segment on the phone mic; if it was paused, pause it again.
        startRecordingWork(isResumeSegment = true, forcePhoneMic = true, notifyUi = false)
        // Restores the pause that sealing cleared, so a session that was paused on the glasses mic
        // stays paused on the phone mic, but only if the new segment started.
        if (wasPaused && capturePipeline != null && !isPaused) {
            pauseRecordingWork(byAudioFocus = false)
        }
        Timber.tag(TAG).i("👓 glasses disconnect: fallback to phone mic (silent, NOT finalize)")
    }

}
