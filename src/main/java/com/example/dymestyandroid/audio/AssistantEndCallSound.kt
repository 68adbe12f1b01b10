/*
 * Sends the assistant's end-of-call cue over the BLE relay at most once per 1.2 s unless the
 * caller bypasses the limit. A mutex serialises calls so the timestamp check and its update cannot
 * interleave. The result is true only when the relay call did not throw.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import android.os.SystemClock
import com.rennorio.blebridge.bridge.BleCmdRelay
import com.example.dymestyandroid.logging.FlowTrace
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * 语音助手会话结束提示音：通过 BLE 中继发送 0x09（payload=00）通知眼镜播放，带节流。
 */
object AssistantEndCallSound {
    private const val THROTTLE_MS = 1_200L
    /**
     * Zero means nothing has been sent yet, which disables the throttle for the first call.
     */
    private var lastSentAtMs = 0L
    private val mutex = Mutex()

    suspend fun play(context: Context, bypassThrottle: Boolean = false): Boolean = mutex.withLock {
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
        // throttle window.
        val nowMs = SystemClock.elapsedRealtime()
        // Example: after a send at 10,000 ms, a call at 10,900 ms is skipped (900 < 1,200) and one
        // at 11,200 ms proceeds.
        if (!bypassThrottle && lastSentAtMs > 0 && nowMs - lastSentAtMs < THROTTLE_MS) {
            Timber.tag("RennorioVoice").d(
                "ASSIST_BLE_FEEDBACK end skipped reason=throttle"
            )
            return@withLock false
        }

        return@withLock try {
            BleCmdRelay.sendStopWithAck(context.applicationContext)
            // The time is recorded only after the relay call returns, so a failed send does not
            // start a throttle window.
            lastSentAtMs = nowMs
            Timber.tag("RennorioVoice").i(
                "ASSIST_BLE_FEEDBACK end cmd=0x09 payload=00 relay_requested monoMs=$nowMs"
            )
            FlowTrace.step("assistant_call", "end_tone", detail = "ble_0x09")
            true
        } catch (e: Throwable) {
            Timber.tag("RennorioVoice").e(e, "%s", "ASSIST_BLE_FEEDBACK end relay_failed")
            false
        }
    }
}
