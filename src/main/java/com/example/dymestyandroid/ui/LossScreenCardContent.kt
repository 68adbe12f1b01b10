/*
 * Builds the two cards of the loss-alert screen. The ColumnScope card shows an alert switch and,
 * while alerts are on, a calibration button. The second card is a dialog body that either starts
 * calibration sampling or cancels it. Neither composable owns any state: every flag arrives as a
 * MutableState from the caller, and the click handlers only write those holders or pass them on to
 * helpers such as runEnableWithOptionalArRequest, beginLossCalibrationEntry and
 * beginLossCalibrationSampling. The switch path runs in this order: the optional
 * activity-recognition step, then the glasses connection check, then either a confirm dialog or
 * calibration entry.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.cardBackground
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.switchOffColor
import com.example.dymestyandroid.ui.theme.textBlack90
import com.example.dymestyandroid.ui.theme.textTertiary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.LossViewModel
import kotlinx.coroutines.Job
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.wrapContentSize
import com.example.dymestyandroid.ui.theme.checkBoxTextColor
import kotlinx.coroutines.CoroutineScope

/**
 * The switch position comes only from lossAlertEnabled, so the switch moves only when the caller
 * passes a new value. The handlers below never set it on directly; the only direct write is
 * viewModel.setEnabled(false).
 */
@Composable
internal fun ColumnScope.LossScreenCardContent(
    lossAlertEnabled: Boolean,
    context: Context,
    activityRecognitionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: LossViewModel,
    operEntryPrefs: SharedPreferences,
    hasSwitchCalibrationSucceeded: MutableState<Boolean>,
    isOpenNotConnect: MutableState<Boolean>,
    lossToggleAlertDialog: MutableState<LossToggleAlertDialog?>,
    arSecondPromptDone: MutableState<Boolean>,
    pendingAfterArRequest: MutableState<(() -> Unit)?>,
    pendingCalibrationFromSwitch: MutableState<Boolean>,
    isOperNok: MutableState<Boolean>,
    isOpenCalibration: MutableState<Boolean>,
    calibrationJob: MutableState<Job?>,
    isCalibrating: MutableState<Boolean>,
    calibrationProgress: MutableFloatState,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.glasses),
            contentDescription = null,
            modifier = Modifier
                .height(160.dp)
                .fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(id = R.string.alert_notification_status),
            color = textBlack90,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(id = R.string.app_alert_enabled_desc),
                modifier = Modifier.weight(4f),
                color = textTertiary,
                fontSize = 14.sp,
                textAlign = TextAlign.Start,
                lineHeight = 22.sp
            )
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // None of the MutableState holders is a remember key, so the lambda keeps the
                // holder objects from the composition that first built it. It reads each holder's
                // .value when invoked, so later value changes are still seen. The lambda is
                // rebuilt only when context, the launcher, the view model or the prefs change.
                val onSwitchChangedUserAction = remember(
                    context,
                    activityRecognitionLauncher,
                    viewModel,
                    operEntryPrefs,
                ) {
                    { enabled: Boolean ->
                        if (hasSwitchCalibrationSucceeded.value) {
                            // The outcome depends on hasSwitchCalibrationSucceeded. After a
                            // successful switch calibration, turning on or off only sets
                            // lossToggleAlertDialog to Enable or Disable, and the caller's dialog
                            // decides what follows. Before that, turning on goes through
                            // calibration entry and turning off disables at once.
                            if (enabled) {
                                // The trailing lambda holds the connection check. It is handed to
                                // the helper along with arSecondPromptDone and
                                // pendingAfterArRequest, so when the check runs is decided by that
                                // helper and the launcher result.
                                runEnableWithOptionalArRequest(
                                    context,
                                    activityRecognitionLauncher,
                                    arSecondPromptDone,
                                    pendingAfterArRequest,
                                ) {
                                    if (!isGlassesConnected(context)) {
                                        // Writing false through the view model keeps the alert off
                                        // when the glasses are absent, even though the user
                                        // flipped the switch on. The not-connected flag is then
                                        // raised for the caller to show.
                                        viewModel.setEnabled(false)
                                        isOpenNotConnect.value = true
                                    } else {
                                        lossToggleAlertDialog.value = LossToggleAlertDialog.Enable
                                    }
                                }
                            } else {
                                lossToggleAlertDialog.value = LossToggleAlertDialog.Disable
                            }
                        } else {
                            if (enabled) {
                                runEnableWithOptionalArRequest(
                                    context,
                                    activityRecognitionLauncher,
                                    arSecondPromptDone,
                                    pendingAfterArRequest,
                                ) {
                                    if (!isGlassesConnected(context)) {
                                        viewModel.setEnabled(false)
                                        // This path also clears isOpenCalibration, so a
                                        // calibration flag is not left set at the same time as the
                                        // not-connected flag.
                                        isOpenCalibration.value = false
                                        isOpenNotConnect.value = true
                                    } else {
                                        // ifSwitch = true marks this entry as coming from the
                                        // switch. The calibration button below calls the same
                                        // helper without ifSwitch, so the helper's default applies
                                        // there.
                                        beginLossCalibrationEntry(
                                            operEntryPrefs = operEntryPrefs,
                                            pendingCalibrationFromSwitch = pendingCalibrationFromSwitch,
                                            isOperNok = isOperNok,
                                            context = context,
                                            isOpenCalibration = isOpenCalibration,
                                            isOpenNotConnect = isOpenNotConnect,
                                            calibrationJob = calibrationJob,
                                            isCalibrating = isCalibrating,
                                            calibrationProgress = calibrationProgress,
                                            ifSwitch = true,
                                        )
                                    }
                                }
                            } else {
                                // Before any successful switch calibration, turning off needs no
                                // confirmation dialog and disables through the view model
                                // directly.
                                viewModel.setEnabled(false)
                            }
                        }
                    }
                }
                Switch(
                    checked = lossAlertEnabled,
                    onCheckedChange = onSwitchChangedUserAction,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = primaryBlue,
                        checkedBorderColor = primaryBlue,
                        uncheckedThumbColor = cardBackground,
                        uncheckedTrackColor = switchOffColor,
                        uncheckedBorderColor = switchOffColor
                    )
                )
            }
        }
        Spacer(modifier = Modifier.height(30.dp))
        // The calibration row is composed only while alerts are enabled. Turning the alert off
        // removes the calibration button from the card.
        if (lossAlertEnabled) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = context.getString(R.string.loss_alert_text),
                    modifier = Modifier.weight(4f),
                    color = textTertiary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 22.sp
                )

                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // isOperNok selects the button artwork: false shows oper_sample and true shows
                    // oper. The value is read during composition, so changing isOperNok swaps the
                    // image.
                    val caliButtonResId = if (isOperNok.value.not()) {
                        R.drawable.oper_sample
                    } else {
                        R.drawable.oper
                    }
                    // Keyed only on operEntryPrefs and context. Like the switch handler, it holds
                    // the first holder instances it saw and reads their values when clicked.
                    val onClickCaliButton = remember(
                        operEntryPrefs,
                        context,
                    ) {
                        {
                            beginLossCalibrationEntry(
                                operEntryPrefs = operEntryPrefs,
                                pendingCalibrationFromSwitch = pendingCalibrationFromSwitch,
                                isOperNok = isOperNok,
                                context = context,
                                isOpenCalibration = isOpenCalibration,
                                isOpenNotConnect = isOpenNotConnect,
                                calibrationJob = calibrationJob,
                                isCalibrating = isCalibrating,
                                calibrationProgress = calibrationProgress,
                            )
                        }
                    }
                    // The 52×32 dp image is clipped with a 21 dp corner radius. That radius is
                    // more than half the 32 dp height, so Compose clamps it and the button renders
                    // as a pill. It is made clickable through UiUtil's noRippleClick, which is in
                    // scope via with(UiUtil).
                    Image(
                        painter = painterResource(id = caliButtonResId),
                        contentDescription = "cali_button",
                        modifier = with(UiUtil) {
                            Modifier
                                .size(52.dp, 32.dp)
                                .clip(RoundedCornerShape(21.dp))
                                .noRippleClick(onClick = onClickCaliButton)
                        },
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}

/**
 * This dialog body has no ColumnScope receiver. Confirm hands the caller's CoroutineScope to
 * beginLossCalibrationSampling, so any sampling job it starts lives in that scope. Cancel routes
 * to dismissLossCalibrationDialog with the job, the progress and the open flags.
 */
@Composable
internal fun LossScreenCardContent(
    context: Context,
    isCalibrating: MutableState<Boolean>,
    calibrationProgress: MutableFloatState,
    calibrationScope: CoroutineScope,
    viewModel: LossViewModel,
    lossScreenPrefs: SharedPreferences,
    calibrationJob: MutableState<Job?>,
    isOpenCalibration: MutableState<Boolean>,
    pendingCalibrationFromSwitch: MutableState<Boolean>,
    isOpenNotConnect: MutableState<Boolean>,
    isSucceedState: MutableState<Boolean>,
    hasSwitchCalibrationSucceeded: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .wrapContentSize()
            .background(Color.White, shape = RoundedCornerShape(18.dp)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(22.dp))
        Image(
            painter = painterResource(id = R.drawable.loss_alert_image),
            contentDescription = "connectImage",
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            contentScale = ContentScale.Inside,
        )
        Text(
            text = context.getString(R.string.connect_glasses_alert),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            color = checkBoxTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(16.dp))
        // isCalibrating swaps the button row for a progress row. While it is true, neither Confirm
        // nor Cancel is composed, so sampling cannot be started again from this card until that
        // flag is cleared.
        if (isCalibrating.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 50.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // floatValue is read here during composition, so each progress update recomposes
                // this branch with the new value.
                LossCalibrationProgressRow(progress = calibrationProgress.floatValue)
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 50.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // This onClick lambda is not remembered and is rebuilt on each composition with
                // the holders currently passed in. Every argument is passed by name, so the order
                // of the helper's parameters does not matter here.
                UiUtil.ImageButtonClick(
                    onClick = {
                        beginLossCalibrationSampling(
                            scope = calibrationScope,
                            isCalibrating = isCalibrating,
                            calibrationJob = calibrationJob,
                            context = context,
                            calibrationProgress = calibrationProgress,
                            viewModel = viewModel,
                            lossScreenPrefs = lossScreenPrefs,
                            isOpenCalibration = isOpenCalibration,
                            pendingCalibrationFromSwitch = pendingCalibrationFromSwitch,
                            isOpenNotConnect = isOpenNotConnect,
                            isSucceedState = isSucceedState,
                            hasSwitchCalibrationSucceeded = hasSwitchCalibrationSucceeded
                        )
                    },
                    color = primaryBlue,
                    radius = 18,
                    text = context.getString(R.string.common_confirm),
                    textSize = 18,
                    textColor = Color.White
                )
                // Unlike the confirm call, these arguments are positional. Their order must match
                // dismissLossCalibrationDialog's parameter order: job, calibrating flag, progress,
                // open flag, then the switch-origin flag.
                UiUtil.ImageButtonClick(
                    onClick = {
                        dismissLossCalibrationDialog(
                            calibrationJob,
                            isCalibrating,
                            calibrationProgress,
                            isOpenCalibration,
                            pendingCalibrationFromSwitch
                        )
                    },
                    modifier = Modifier
                        .border(1.dp, Color.Black, RoundedCornerShape(18.dp)),
                    text = context.getString(R.string.common_cancel),
                    textSize = 18,
                    textColor = Color.Black
                )
            }
        }
        // The trailing spacer gives bottom padding inside the rounded white background, because
        // the column uses wrapContentSize and has no padding of its own.
        Spacer(modifier = Modifier.height(36.dp))
    }
}
