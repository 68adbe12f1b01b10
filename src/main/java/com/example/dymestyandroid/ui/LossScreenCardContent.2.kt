package com.example.dymestyandroid.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.checkBoxTextColor
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.LossViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every state holder is owned by the caller and passed in, so writes made by the button handlers
 * are also seen by the caller.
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
    // The 18dp corner radius matches the rounded shape of the buttons below.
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
        // While sampling runs, the progress row replaces both buttons, so neither confirm nor
        // cancel can be tapped again until isCalibrating turns false.
        if (isCalibrating.value) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 50.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Reading floatValue here makes this block recompose on each progress update.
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
                // Confirm hands over the same state objects shown here, so anything it writes,
                // such as isCalibrating or the progress, updates this card.
                UiUtil.ImageButtonClick(
                    onClick = {
                        beginLossCalibrationSampling(
                            calibrationScope = calibrationScope,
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
                // Cancel is given only the job and the dialog and calibration flags, not the
                // context, prefs or view model.
                UiUtil.ImageButtonClick(
                    onClick = {
                        dismissLossCalibrationDialog(
                            calibrationJob = calibrationJob,
                            isCalibrating = isCalibrating,
                            calibrationProgress = calibrationProgress,
                            isOpenCalibration = isOpenCalibration,
                            pendingCalibrationFromSwitch = pendingCalibrationFromSwitch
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
        Spacer(modifier = Modifier.height(36.dp))
    }
}
