/*
 * Small helpers here read or write Compose state holders for the loss screen, so the screen logic
 * can pass the holders around and change them without touching `.value` directly.
 * `toggleLossEnabled` is the switch handler: its two branches are chosen by whether a confirmation
 * is pending and by the requested value, and the glasses-connection check runs inside the lambda
 * handed to `runEnableWithOptionalArRequest`. That lambda either shows the disconnected dialog,
 * sets a toggle dialog, or calls `beginLossCalibrationEntry` with the shared blur-ring offset,
 * size and progress holders. `setMinutesAndClose` hides the minutes picker and stores the chosen
 * value in the view model.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavBackStackEntry
import com.example.dymestyandroid.ui.viewmodel.LossUiState
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import kotlinx.coroutines.Job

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

private fun setJob(state: MutableState<Job?>, value: Job?) {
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
private fun toggleLossEnabled(
  vm: LossViewModel,
  pendingEnableConfirm: MutableState<Boolean>,
  context: Context,
  showGlassesDisconnectedLossOnlyDialog: MutableState<Boolean>,
  pendingToggleDialog: MutableState<LossToggleAlertDialog>,
  arPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  pendingArNotificationRequest: MutableState<Boolean>,
  arPermissionGrantCallback: MutableState<() -> Unit>,
  prefs: SharedPreferences,
  showLossCalibrationFlow: MutableState<Boolean>,
  lossCalibrationJob: MutableState<Job?>,
  lossCalibrationPending: MutableState<Boolean>,
  blurLossRingOffset: MutableState<IntOffset>,
  blurLossRingSize: MutableState<IntSize>,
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
        if (!getIfConnectGlasses(context)) {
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
      if (!getIfConnectGlasses(context)) {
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

private fun setMinutesAndClose(
  vm: LossViewModel,
  minutes: Int,
  showMinutesPicker: MutableState<Boolean>,
) {
  // The picker is closed before the value is stored, and no range check is made, so `minutes`
  // reaches `setMinutes` exactly as given.
  showMinutesPicker.value = false
  vm.setMinutes(minutes)
}
