/*
 * Runs one loss-alert calibration pass in a coroutine. It marks the UI state as calibrating,
 * samples an averaged RSSI baseline while updating progress, and hands the result to the BLE
 * monitor notification step. It logs start, success or failure with sensor snapshots. The
 * calibration job stored in shared state lets a later call cancel this run, and the run clears
 * that reference only if it still owns it.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.rennorio.blebridge.device.PhoneFlatStillMonitor
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.diag.LossAlignLog
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts the loss calibration sampling coroutine, cancelling any previous calibration job,
// and clears the stored calibration job when the run ends.
private fun beginLossCalibrationSampling(
    scope: CoroutineScope,
    isCalibrating: MutableState<Boolean>,
    calibrationJob: MutableState<Job?>,
    context: Context,
    calibrationProgress: MutableFloatState,
    viewModel: LossViewModel,
    lossScreenPrefs: SharedPreferences,
    isOpenCalibration: MutableState<Boolean>,
    pendingCalibrationFromSwitch: MutableState<Boolean>,
    isOpenNotConnect: MutableState<Boolean>,
    isSucceedState: MutableState<Boolean>,
    hasSwitchCalibrationSucceeded: MutableState<Boolean>,
) {
    // Ignore the request while a calibration is already running.
    if (readCalibrating(isCalibrating)) return
    readCalibrationJob(calibrationJob)?.cancel()
    val launched = scope.launch {
        // Captures this coroutine's own Job so the finally block can compare it by identity
        // against the stored job.
        val runningJob = coroutineContext[Job]
        withContext(Dispatchers.Main.immediate) {
            prepareCalibration(isCalibrating, calibrationProgress)
        }

        // A snapshot failure falls back to "sensors=na", so logging never aborts the calibration.
        val sensorsBeforeMeasure = runCatching { PhoneFlatStillMonitor.snapshotFields() }.getOrDefault("sensors=na")
        LossAlignLog.log(
            context,
            id = "calibrate_start",
            category = "loss_alert_calibrate",
            extra = mapOf(
                "phase" to "start",
                "sensors" to sensorsBeforeMeasure,
            ),
        )

        var asyncFailure: Throwable? = null
        try {
            // coroutineScope waits for any children the sampling starts and rethrows their
            // failures into this try block.
            val baselineRssi = coroutineScope {
                sampleAveragedRssi(calibrationProgress)
            }
            withContext(Dispatchers.Main.immediate) {
                finishCalibrationProgress(calibrationProgress)
            }
            // The baseline is passed on even when it is null, so the notification step must handle
            // a failed measurement.
            notifyBleMonitorForegroundService(
                viewModel,
                context,
                lossScreenPrefs,
                calibrationJob,
                isCalibrating,
                calibrationProgress,
                isOpenCalibration,
                pendingCalibrationFromSwitch,
                isOpenNotConnect,
                isSucceedState,
                hasSwitchCalibrationSucceeded,
                baselineRssi,
            )
            val mac = runCatching { PhoneFlatStillMonitor.snapshotFields() }.getOrDefault("sensors=na")
            val deviceName =
                DeviceInfoManager.getDeviceType().ifBlank {
                    DeviceInfoManager.getMacAddress().ifBlank { "unknown" }
                }
            // A null baseline means sampling produced no average. It is logged as "calibrate_fail"
            // with ok = 0 rather than thrown.
            val calOk = baselineRssi != null
            LossAlignLog.log(
                context,
                id = if (calOk) "calibrate_ok" else "calibrate_fail",
                category = "loss_alert_calibrate",
                ok = if (calOk) 1 else 0,
                extra =
                    buildMap {
                        put("phase", if (calOk) "ok" else "fail")
                        // The "baseline_rssi" key appears only on success, so log readers cannot
                        // rely on its presence.
                        if (baselineRssi != null) {
                            put("baseline_rssi", baselineRssi.toString())
                        }
                        put("device_name", deviceName)
                        put("sensors", mac)
                    },
            )
        } catch (e: CancellationException) {
            // Cancellation is held back rather than logged, then rethrown after cleanup so the job
            // still ends as cancelled.
            asyncFailure = e
        } catch (e: Throwable) {
            // Any other error is logged and swallowed, so the job completes normally.
            val mac = runCatching { PhoneFlatStillMonitor.snapshotFields() }.getOrDefault("sensors=na")
            LossAlignLog.log(
                context,
                id = "calibrate_fail",
                category = "loss_alert_calibrate",
                ok = 0,
                extra =
                    mapOf(
                        "phase" to "fail",
                        "error" to (e.message ?: e.javaClass.simpleName),
                        "sensors" to mac,
                    ),
            )
        } finally {
            // NonCancellable lets this main-thread switch run even after cancellation, which would
            // otherwise skip stopCalibrating.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                stopCalibrating(isCalibrating)
            }
            // A newer run may already have stored its own job, so only this run's reference is
            // cleared.
            if (readCalibrationJob(calibrationJob) === runningJob) {
                writeCalibrationJob(calibrationJob, null)
            }
        }

        asyncFailure?.let { throw it }
    }
    // Storing the launched job lets the next call cancel it and lets the finally block recognise
    // it.
    writeCalibrationJob(calibrationJob, launched)
}
