/*
 * Drives the dialogs around turning the loss feature on and off and starting its calibration, by
 * changing Compose state holders that the caller owns and passes in. The alert helpers always
 * clear the toggle dialog first and only then enable or disable the view model, so the dialog is
 * gone whichever way the action ends. Calibration entry stores an acknowledgement flag in
 * SharedPreferences and then shows either the connect prompt or the not-connected notice. The
 * dialog body composable reads the sampling flag on each recomposition to show either a progress
 * row or confirm and cancel buttons.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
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
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Key of the Boolean preference that beginLossCalibrationEntry sets to true.
 */
private const val LOSS_PREF_OPER_CALIBRATION_ACK = "loss_oper_calibration_acknowledged"

/**
 * Confirm handler for the toggle alert when it is turning the feature on.
 */
private fun applyOpenLossAlert(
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
        if (!isConnectGlassesReady(context)) {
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
private fun applyCloseLossAlert(model: LossViewModel, dialogState: MutableState<LossToggleAlertDialog?>) {
    setAlertDialog(dialogState, null)
    model.setEnabled(false)
}

/** Marks the calibration notice as acknowledged, then shows the connect prompt or the not-connected notice. */
private fun beginLossCalibrationEntry(
    preferences: SharedPreferences?,
    calibrationVisibleState: MutableState<Boolean>,
    caliStartedState: MutableState<Boolean>,
    context: Context,
    showConnectPromptState: MutableState<Boolean>,
    showNotConnectedState: MutableState<Boolean>,
    progressJobState: MutableState<Job?>,
    isSamplingState: MutableState<Boolean>,
    samplingProgressState: MutableFloatState,
    visible: Boolean = false,
) {
    // visible defaults to false, so a call without that argument hides the calibration notice and
    // clears the started flag before routing.
    setCalibrationVisible(calibrationVisibleState, visible)
    setCalibrationStarted(caliStartedState, false)
    // The flag is written before the connection check, so it is stored in both branches.
    preferences!!.edit().putBoolean(LOSS_PREF_OPER_CALIBRATION_ACK, true).apply()
    if (isConnectGlassesReady(context)) {
        setConnectPrompt(showConnectPromptState, true)
        setNotConnectedVisible(showNotConnectedState, false)
    } else {
        // Without glasses, the same dismissal the cancel button uses resets the sampling job, flag
        // and progress and closes the prompt before the notice appears.
        dismissLossCalibrationDialog(
            progressJobState,
            isSamplingState,
            samplingProgressState,
            showConnectPromptState,
            calibrationVisibleState,
        )
        setNotConnectedVisible(showNotConnectedState, true)
    }
}

/**
 * Body of the calibration connect dialog. Confirm and cancel share the same job, sampling and
 * progress holders, so cancel can reset what confirm started.
 */
@Composable
private fun ColumnScope.lossDialogContent(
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
            LossCalibrationProgressRow(samplingProgress = progressValue(samplingProgressState))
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
