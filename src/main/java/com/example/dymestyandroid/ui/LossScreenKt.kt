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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavBackStackEntry
import com.example.dymestyandroid.ui.viewmodel.LossUiState

/**
 * These accessors take the state holder itself rather than its value, so a write lands in the
 * shared Compose state and recomposes whatever reads it.
 */
private fun isArSecondPromptDone(state: MutableState<Boolean>): Boolean = state.value

private fun setArSecondPromptDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingArAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun setPendingArAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    state.value = value
}

private fun setAlertDialog(state: MutableState<LossToggleAlertDialog?>, value: LossToggleAlertDialog?) {
    state.value = value
}

internal fun readCalibrating(state: MutableState<Boolean>): Boolean = state.value

private fun isSampling(state: MutableState<Boolean>): Boolean = state.value

private fun setCalibrationVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setConnectPrompt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNotConnectedVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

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
internal fun notifyBleMonitorForegroundService(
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
    lossViewModel.setEnabled(true)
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

internal fun isGlassesConnected(context: Context): Boolean =
    BleConnectionStatus.isBleConnected(context)

/**
 * All three conditions must hold to prompt. Example: API 29, permission missing, second prompt not
 * yet done → the action is stored, the launcher fires, and the action waits for the result. On API
 * 28, or once the prompt is done, the action runs immediately even without permission.
 */
internal fun runEnableWithOptionalArRequest(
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

internal fun onArPermissionResult(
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

internal fun dismissLossCalibrationDialog(
    calibrationJobState: MutableState<Job?>,
    calibrationDialogVisibleState: MutableState<Boolean>,
    calibrationProgressState: MutableFloatState,
    calibrationStartedState: MutableState<Boolean>,
    calibrationPendingState: MutableState<Boolean>,
) {
    // The safe call skips a null job. Cancelling comes before the dialog is hidden and progress
    // reset to 0, so the reset state matches a stopped calibration.
    calibrationJob(calibrationJobState)?.cancel()
    setJob(calibrationJobState, null)
    setCalibrationDialogVisible(calibrationDialogVisibleState, false)
    setProgress(calibrationProgressState, 0f)
    setCalibrationStarted(calibrationStartedState, false)
    setCalibrationPending(calibrationPendingState, false)
}

/**
 * Registering the observer replays lifecycle events up to the owner's current state, so an
 * already-resumed screen starts the monitor right away. It restarts on every later ON_RESUME. On
 * dispose the observer is removed and the monitor stopped, while the recording service is left
 * running.
 */
internal fun lossObserverEffect(owner: LifecycleOwner, context: Context, scope: DisposableEffectScope): DisposableEffectResult {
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

/*
 * Drives the dialogs around turning the loss feature on and off and starting its calibration, by
 * changing Compose state holders that the caller owns and passes in. The alert helpers always
 * clear the toggle dialog first and only then enable or disable the view model, so the dialog is
 * gone whichever way the action ends. Calibration entry stores an acknowledgement flag in
 * SharedPreferences and then shows either the connect prompt or the not-connected notice. The
 * dialog body composable reads the sampling flag on each recomposition to show either a progress
 * row or confirm and cancel buttons.
 */
/**
 * Key of the Boolean preference that beginLossCalibrationEntry sets to true.
 */
private const val LOSS_PREF_OPER_CALIBRATION_ACK = "loss_oper_calibration_acknowledged"

/**
 * Confirm handler for the toggle alert when it is turning the feature on.
 */
internal fun applyOpenLossAlert(
    dialogState: MutableState<LossToggleAlertDialog?>,
    model: LossViewModel,
    context: Context,
    notConnectedState: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    connectState: MutableState<Boolean>,
    pendingState: MutableState<(() -> Unit)?>,
) {
    setAlertDialog(dialogState, null)
    // The enabling step is passed as a callback, together with the launcher and the pending-action
    // slot, so runEnableWithOptionalArRequest decides when it runs.
    runEnableWithOptionalArRequest(context, launcher, connectState, pendingState) {
        // Connection is checked inside the callback, when it runs. Without glasses the model stays
        // disabled and only the not-connected notice is shown.
        if (!isGlassesConnected(context)) {
            setNotConnectedVisible(notConnectedState, true)
        } else {
            model.setEnabled(true)
        }
    }
}

/**
 * Confirm handler for the toggle alert when it is turning the feature off. Unlike enabling, it
 * needs no connection check.
 */
internal fun applyCloseLossAlert(model: LossViewModel, dialogState: MutableState<LossToggleAlertDialog?>) {
    setAlertDialog(dialogState, null)
    model.setEnabled(false)
}

/** Marks the calibration notice as acknowledged, then shows the connect prompt or the not-connected notice. */
internal fun beginLossCalibrationEntry(
    operEntryPrefs: SharedPreferences?,
    pendingCalibrationFromSwitch: MutableState<Boolean>,
    isOperNok: MutableState<Boolean>,
    context: Context,
    isOpenCalibration: MutableState<Boolean>,
    isOpenNotConnect: MutableState<Boolean>,
    calibrationJob: MutableState<Job?>,
    isCalibrating: MutableState<Boolean>,
    calibrationProgress: MutableFloatState,
    ifSwitch: Boolean = false,
) {
    // ifSwitch defaults to false, so a call without that argument hides the calibration notice and
    // clears the started flag before routing.
    setCalibrationVisible(pendingCalibrationFromSwitch, ifSwitch)
    setCalibrationStarted(isOperNok, false)
    // The flag is written before the connection check, so it is stored in both branches.
    operEntryPrefs!!.edit().putBoolean(LOSS_PREF_OPER_CALIBRATION_ACK, true).apply()
    if (isGlassesConnected(context)) {
        setConnectPrompt(isOpenCalibration, true)
        setNotConnectedVisible(isOpenNotConnect, false)
    } else {
        // Without glasses, the same dismissal the cancel button uses resets the sampling job, flag
        // and progress and closes the prompt before the notice appears.
        dismissLossCalibrationDialog(
            calibrationJob,
            isCalibrating,
            calibrationProgress,
            isOpenCalibration,
            pendingCalibrationFromSwitch,
        )
        setNotConnectedVisible(isOpenNotConnect, true)
    }
}

/**
 * Body of the calibration connect dialog. Confirm and cancel share the same job, sampling and
 * progress holders, so cancel can reset what confirm started.
 */
@Composable
internal fun ColumnScope.lossDialogContent(
    scope: CoroutineScope,
    context: Context,
    model: LossViewModel,
    preferences: SharedPreferences,
    isSamplingState: MutableState<Boolean>,
    samplingProgressState: MutableFloatState,
    progressJobState: MutableState<Job?>,
    showConnectPromptState: MutableState<Boolean>,
    calibrationVisibleState: MutableState<Boolean>,
    caliStartedState: MutableState<Boolean>,
    samplingFlagState: MutableState<Boolean>,
    isSamplingState2: MutableState<Boolean>,
) {
    Image(
        painter = painterResource(R.drawable.loss_alert_image),
        contentDescription = "connectImage",
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.Inside,
    )
    Spacer(Modifier.height(AppDimens.componentGap))
    Text(
        text = stringResource(R.string.connect_glasses_alert),
        modifier = Modifier.fillMaxWidth(),
        color = textPrimary.copy(alpha = 0.9f),
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppDimens.componentGap))
    // The 48 dp minimum keeps this area at least that tall whichever child is shown, so the dialog
    // does not shrink when sampling starts.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While sampling, the buttons are replaced, so confirm cannot start a second run until the
        // flag is cleared.
        if (isSampling(isSamplingState)) {
            LossCalibrationProgressRow(progress = calibrationProgress(samplingProgressState))
        } else {
            GlassDialogButtonRow(
                confirmText = stringResource(R.string.common_confirm),
                onConfirm = {
                    beginLossCalibrationSampling(
                        scope,
                        isSamplingState,
                        progressJobState,
                        context,
                        samplingProgressState,
                        model,
                        preferences,
                        showConnectPromptState,
                        calibrationVisibleState,
                        caliStartedState,
                        samplingFlagState,
                        isSamplingState2,
                    )
                },
                dismissText = stringResource(R.string.common_cancel),
                onDismiss = {
                    dismissLossCalibrationDialog(
                        progressJobState,
                        isSamplingState,
                        samplingProgressState,
                        showConnectPromptState,
                        calibrationVisibleState,
                    )
                },
            )
        }
    }
}

/*
 * Small helpers here read or write Compose state holders for the loss screen, so the screen logic
 * can pass the holders around and change them without touching `.value` directly.
 * `toggleLossEnabled` is the switch handler: its two branches are chosen by whether a confirmation
 * is pending and by the requested value, and the glasses-connection check runs inside the lambda
 * handed to `runEnableWithOptionalArRequest`. That lambda either shows the disconnected dialog,
 * sets a toggle dialog, or calls `beginLossCalibrationEntry` with the shared calibration job,
 * sampling flag and progress holders. `setMinutesAndClose` hides the minutes picker and stores the chosen
 * value in the view model.
 */
private fun getUiState(state: State<LossUiState>): LossUiState {
  return state.value
}

private fun getBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? {
  return state.value
}

private fun setDialog(state: MutableState<LossToggleAlertDialog>, value: LossToggleAlertDialog) {
  state.value = value
}

/**
 * Unlike the other helpers this one is internal rather than private, so code elsewhere in the
 * module can write the blur progress float.
 */
internal fun setProgress(state: MutableFloatState, value: Float) {
  state.floatValue = value
}

internal fun setJob(state: MutableState<Job?>, value: Job?) {
  state.value = value
}

private fun getOffsetValue(state: MutableState<IntOffset>): IntOffset {
  return state.value
}

private fun setOffsetValue(state: MutableState<IntOffset>, value: IntOffset) {
  state.value = value
}

private fun getSizeValue(state: MutableState<IntSize>): IntSize {
  return state.value
}

private fun setSizeValue(state: MutableState<IntSize>, value: IntSize) {
  state.value = value
}

private fun setArCallback(state: MutableState<() -> Unit>, callback: () -> Unit) {
  state.value = callback
}

// Handles the loss switch. Enabling always goes through the optional AR request; while a
// confirmation is pending it opens the enable or disable dialog, otherwise it starts calibration.
internal fun toggleLossEnabled(
  vm: LossViewModel,
  pendingEnableConfirm: MutableState<Boolean>,
  context: Context,
  showGlassesDisconnectedLossOnlyDialog: MutableState<Boolean>,
  pendingToggleDialog: MutableState<LossToggleAlertDialog?>,
  arPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingArNotificationRequest: MutableState<Boolean>,
  arPermissionGrantCallback: MutableState<(() -> Unit)?>,
  prefs: SharedPreferences,
  showLossCalibrationFlow: MutableState<Boolean>,
  lossCalibrationJob: MutableState<Boolean>,
  lossCalibrationPending: MutableState<Boolean>,
  blurLossRingOffset: MutableState<Job?>,
  blurLossRingSize: MutableState<Boolean>,
  blurLossProgress: MutableFloatState,
  id: Boolean,
) {
  // With a confirmation pending, the switch only picks a dialog and returns early, so calibration
  // is never started from this branch.
  if (pendingEnableConfirm.value) {
    if (id) {
      runEnableWithOptionalArRequest(
        context,
        arPermissionLauncher,
        pendingArNotificationRequest,
        arPermissionGrantCallback,
      ) {
        // The check sits inside the lambda, so connection state is read when the lambda runs, not
        // when the switch is flipped.
        if (!isGlassesConnected(context)) {
          // The view model is forced off so the switch does not stay enabled while the
          // disconnected-glasses dialog is shown.
          vm.setEnabled(false)
          showGlassesDisconnectedLossOnlyDialog.value = true
        } else {
          pendingToggleDialog.value = LossToggleAlertDialog.Enable
        }
      }
    } else {
      pendingToggleDialog.value = LossToggleAlertDialog.Disable
    }
    return
  }
  if (id) {
    runEnableWithOptionalArRequest(
      context,
      arPermissionLauncher,
      pendingArNotificationRequest,
      arPermissionGrantCallback,
    ) {
      if (!isGlassesConnected(context)) {
        vm.setEnabled(false)
        // Unlike the confirmation branch, this path also clears the pending-calibration flag, so a
        // failed enable does not leave calibration marked as pending.
        lossCalibrationPending.value = false
        showGlassesDisconnectedLossOnlyDialog.value = true
      } else {
        beginLossCalibrationEntry(
          prefs,
          showLossCalibrationFlow,
          lossCalibrationJob,
          context,
          lossCalibrationPending,
          showGlassesDisconnectedLossOnlyDialog,
          blurLossRingOffset,
          blurLossRingSize,
          blurLossProgress,
          true,
        )
      }
    }
  } else {
    // Disabling without a pending confirmation skips both the dialog and the permission step and
    // takes effect at once.
    vm.setEnabled(false)
  }
}

internal fun setMinutesAndClose(
  vm: LossViewModel,
  minutes: Int,
  showMinutesPicker: MutableState<Boolean>,
) {
  // The picker is closed before the value is stored, and no range check is made, so `minutes`
  // reaches `setMinutes` exactly as given.
  showMinutesPicker.value = false
  vm.setMinutes(minutes)
}
