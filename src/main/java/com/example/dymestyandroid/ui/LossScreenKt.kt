/*
 * Private helpers behind the loss screen: thin accessors over Compose state holders, the flow that
 * switches loss monitoring on, a gate that may ask for ACTIVITY_RECOGNITION first, and a lifecycle
 * observer for UserActivityMonitor. An enable request goes to runEnableWithOptionalArRequest,
 * which either runs the action at once or stores it and launches the permission request.
 * onArPermissionResult then runs the stored action exactly once. notifyBleMonitorForegroundService
 * needs a live BLE connection; without one it closes the calibration dialog and raises the
 * missing-glasses flag. Two preference keys persist the second-prompt flag and calibration success
 * across launches.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.rennorio.blebridge.rec.RecordingService
import com.example.dymestyandroid.bluetooth.BleManager
import com.example.dymestyandroid.device.UserActivityMonitor
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import com.example.dymestyandroid.utils.BleConnectionStatus
import kotlinx.coroutines.Job
import timber.log.Timber

/**
 * These accessors take the state holder itself rather than its value, so a write lands in the
 * shared Compose state and recomposes whatever reads it.
 */
private fun isArSecondPromptDone(state: MutableState<Boolean>): Boolean = state.value

private fun setArSecondPromptDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingArAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun isAlertDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAlertDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isWaitingForBle(state: MutableState<Boolean>): Boolean = state.value

private fun setWaitingForBle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCalibrationStarted(state: MutableState<Boolean>): Boolean = state.value

private fun setCalibrationStarted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isGlassesMissingShown(state: MutableState<Boolean>): Boolean = state.value

private fun setGlassesMissingShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentAlertDialog(state: MutableState<LossToggleAlertDialog?>): LossToggleAlertDialog? = state.value

private fun isCalibrationDialogVisible(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal rather than private, so code elsewhere in the module can hide the dialog too.
 */
internal fun setCalibrationDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun calibrationProgress(state: MutableFloatState): Float = state.floatValue

internal fun calibrationJob(state: MutableState<Job?>): Job? = state.value

private fun isLossEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setLossEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCalibrationSucceeded(state: MutableState<Boolean>): Boolean = state.value

private fun setCalibrationSucceeded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCalibrationPending(state: MutableState<Boolean>): Boolean = state.value

private fun setCalibrationPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Turns loss monitoring on, or aborts when the glasses are not connected. newRssiThreshold is
 * accepted but never read. The calibration states are updated only after the service and broadcast
 * calls have run.
 */
private fun notifyBleMonitorForegroundService(
    lossViewModel: LossViewModel,
    context: Context,
    prefs: SharedPreferences,
    calibrationJobState: MutableState<Job?>,
    calibrationDialogVisibleState: MutableState<Boolean>,
    calibrationProgressState: MutableFloatState,
    calibrationStartedState: MutableState<Boolean>,
    calibrationPendingState: MutableState<Boolean>,
    glassesMissingShownState: MutableState<Boolean>,
    waitingForBleState: MutableState<Boolean>,
    calibrationSucceededState: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") newRssiThreshold: Int? = null,
) {
    // Without connected glasses, close the calibration dialog and show the missing-glasses prompt.
    if (!isGlassesConnected(context)) {
        // On this path the dialog is dismissed before the missing-glasses flag is set. The return
        // means neither lossViewModel.enabled nor the service is touched.
        dismissLossCalibrationDialog(
            calibrationJobState = calibrationJobState,
            calibrationDialogVisibleState = calibrationDialogVisibleState,
            calibrationProgressState = calibrationProgressState,
            calibrationStartedState = calibrationStartedState,
            calibrationPendingState = calibrationPendingState,
        )
        setGlassesMissingShown(glassesMissingShownState, true)
        return
    }

    // The view model is marked enabled before the foreground service is asked to show the
    // loss-screen notification.
    lossViewModel.enabled = true
    val intent = Intent(context, RecordingService::class.java).apply {
        action = "com.rennorio.blebridge.action.LOSS_SCREEN_NOTIFY"
    }
    context.startForegroundService(intent)
    // setPackage limits delivery of the RSSI reset broadcast to receivers inside this app.
    context.sendBroadcast(
        Intent("com.rennorio.blebridge.ACTION_RESET_RSSI_STATE").setPackage(context.packageName),
    )
    // runCatching swallows any exception from getInstance or resetLossAlertThrottle, so a failure
    // there still lets the state updates below run.
    context.let { ctx ->
        runCatching {
            BleManager.getInstance(ctx).resetLossAlertThrottle()
        }
    }
    setCalibrationStarted(calibrationStartedState, false)
    setWaitingForBle(waitingForBleState, true)
    // Success is recorded only when a calibration was pending. Pending true sets succeeded,
    // persists true, then clears pending. Pending false leaves succeeded as it was. Pending always
    // ends false.
    if (isCalibrationPending(calibrationPendingState)) {
        setCalibrationSucceeded(calibrationSucceededState, true)
        prefs.edit().putBoolean("loss_switch_calibration_succeeded", true).apply()
    }
    setCalibrationPending(calibrationPendingState, false)
}

private fun isGlassesConnected(context: Context): Boolean =
    BleConnectionStatus.isBleConnected(context)

/**
 * All three conditions must hold to prompt. Example: API 29, permission missing, second prompt not
 * yet done → the action is stored, the launcher fires, and the action waits for the result. On API
 * 28, or once the prompt is done, the action runs immediately even without permission.
 */
private fun runEnableWithOptionalArRequest(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    arSecondPromptDoneState: MutableState<Boolean>,
    pendingArActionState: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // Android 10+: request ACTIVITY_RECOGNITION on the 2nd enable if still not granted.
    // Deny -> proceed anyway (sensor-only).
    if (!UserActivityMonitor.hasPermission(context) &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        !isArSecondPromptDone(arSecondPromptDoneState)
    ) {
        setPendingArAction(pendingArActionState, action)
        Timber.tag("UserActivityMonitor").i("LossScreen requesting ACTIVITY_RECOGNITION (enable #2)")
        launcher.launch(android.Manifest.permission.ACTIVITY_RECOGNITION)
        return
    }
    action()
}

private fun onArPermissionResult(
    context: Context,
    prefs: SharedPreferences,
    pendingArActionState: MutableState<(() -> Unit)?>,
    arSecondPromptDoneState: MutableState<Boolean>,
    isGranted: Boolean,
) {
    // isGranted comes from the launcher's Boolean result for ACTIVITY_RECOGNITION.
    Timber.tag("UserActivityMonitor").i("LossScreen AR permission granted=$isGranted")
    // Stopping then starting the monitor restarts it now that the permission is held; a denial
    // leaves it running as before.
    if (isGranted) {
        UserActivityMonitor.stop(context)
        UserActivityMonitor.start(context)
    }
    // A result with no stored action only restarts the monitor. Otherwise the prompt is marked
    // done in memory and in prefs, so later enables skip it. The slot is cleared before invoking,
    // so the action runs once even on denial.
    val action = getPendingArAction(pendingArActionState)
    if (action != null) {
        setArSecondPromptDone(arSecondPromptDoneState, true)
        prefs.edit().putBoolean("loss_ar_second_prompt_done", true).apply()
        setPendingArAction(pendingArActionState, null)
        Timber.tag("UserActivityMonitor").i("%s", "LossScreen AR second prompt done granted=$isGranted -> continue enable (sensor-only if denied)")
        action.invoke()
    }
}

private fun dismissLossCalibrationDialog(
    calibrationJobState: MutableState<Job?>,
    calibrationDialogVisibleState: MutableState<Boolean>,
    calibrationProgressState: MutableFloatState,
    calibrationStartedState: MutableState<Boolean>,
    calibrationPendingState: MutableState<Boolean>,
) {
    // The safe call skips a null job. Cancelling comes before the dialog is hidden and progress
    // reset to 0, so the reset state matches a stopped calibration.
    calibrationJob(calibrationJobState)?.cancel()
    setCalibrationJob(calibrationJobState, null)
    setCalibrationDialogVisible(calibrationDialogVisibleState, false)
    setCalibrationProgress(calibrationProgressState, 0f)
    setCalibrationStarted(calibrationStartedState, false)
    setCalibrationPending(calibrationPendingState, false)
}

/**
 * Registering the observer replays lifecycle events up to the owner's current state, so an
 * already-resumed screen starts the monitor right away. It restarts on every later ON_RESUME. On
 * dispose the observer is removed and the monitor stopped, while the recording service is left
 * running.
 */
private fun lossObserverEffect(owner: LifecycleOwner, context: Context, scope: DisposableEffectScope): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            Timber.tag("UserActivityMonitor").d("LossScreen ON_RESUME -> start")
            UserActivityMonitor.start(context)
        }
    }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
        Timber.tag("UserActivityMonitor").d("LossScreen disposed -> stop (keep service)")
        UserActivityMonitor.stop(context)
    }
}
