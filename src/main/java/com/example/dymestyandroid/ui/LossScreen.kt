/*
 * Measures the signal strength (RSSI) of the connected BLE device by averaging readings spread
 * evenly over a fixed calibration window. readRssiOnce turns the callback-based readRemoteRssi
 * into a suspending call that returns null when not connected or on timeout. collectAveragedRssi
 * calls it once per time slice and retries inside the slice.
 */
package com.example.dymestyandroid.ui

import com.rennorio.blebridge.ble.BleConnectionManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private const val LossScreenPrefsName = "loss_screen_prefs"
private const val LossSwitchCalibrationSucceededKey = "loss_switch_calibration_succeeded"
private const val LossArSecondPromptDoneKey = "loss_ar_second_prompt_done"
private const val LossOperEntryPrefsName = "loss_oper_entry_prefs"
private const val LossOperCalibrationAcknowledgedKey = "loss_oper_calibration_acknowledged"

private const val RSSI_READ_TIMEOUT_MS = 3_000L
private const val RSSI_SAMPLE_COUNT = 3
private const val CALIBRATION_DURATION_MS = 5_000L

private suspend fun readRssiOnce(timeoutMs: Long = RSSI_READ_TIMEOUT_MS): Int? {
    if (!BleConnectionManager.isConnected()) return null
    return suspendCancellableCoroutine { cont ->
        var done = false
        val timeoutJob = CoroutineScope(cont.context).launch {
            delay(timeoutMs)
            if (!done && cont.isActive) {
                done = true
                cont.resume(null)
            }
        }
        // Cancelling the caller also stops the pending timer.
        cont.invokeOnCancellation { timeoutJob.cancel() }
        BleConnectionManager.readRemoteRssi { rssi ->
            timeoutJob.cancel()
            if (!done && cont.isActive) {
                done = true
                cont.resume(rssi)
            }
        }
    }
}

/**
 * 5秒間で [sampleCount] 回とれるように等分振り分けで平均値を計算して返す。
 * サンプル取得に失敗した場合は区間内で少なくとも1回は成功するまでリトライする（テンポに影響しない）。
 * 全サンプル失敗した場合は null。
 */
private suspend fun collectAveragedRssi(
    sampleCount: Int = RSSI_SAMPLE_COUNT,
    durationMs: Long = CALIBRATION_DURATION_MS
): Int? {
    val samples = mutableListOf<Int>()
    val start = System.currentTimeMillis()
    for (i in 0 until sampleCount) {
        // Slices start at even offsets using integer division, e.g. 3 samples over 5000 ms start
        // at 0, 1666 and 3333 ms.
        val scheduledTime = start + i * durationMs / sampleCount
        val sleep = scheduledTime - System.currentTimeMillis()
        if (sleep > 0) delay(sleep)

        // この区間内で最低1回成功するまでリトライ。全失敗も許容する
        val sliceEnd = if (i < sampleCount - 1) start + (i + 1) * durationMs / sampleCount
                       else start + durationMs
        while (System.currentTimeMillis() < sliceEnd) {
            val timeLeft = sliceEnd - System.currentTimeMillis()
            if (timeLeft <= 0) break
            // The timeout is clipped to the time left, so a read never runs past its slice.
            val timeout = minOf(RSSI_READ_TIMEOUT_MS, timeLeft)
            val r = readRssiOnce(timeout)
            if (r != null) {
                samples.add(r)
                break
            }
            delay(100)
        }
    }
    val elapsed = System.currentTimeMillis() - start
    // Waits out the rest, so the call takes at least durationMs even when reads finish early.
    if (elapsed < durationMs) delay(durationMs - elapsed)
    // toInt truncates toward zero, e.g. -60, -61, -61 average -60.67 and give -60.
    return if (samples.isEmpty()) null else samples.average().toInt()
}
