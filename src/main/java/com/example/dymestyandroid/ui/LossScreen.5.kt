/*
 * Renders the loss-alert card: a header image and status label, a row pairing a description with
 * an ON/OFF switch, and a second row whose image acts as a calibration button, shown only while
 * alertEnabled is true. The composable holds no state of its own. Every MutableState, the
 * preferences, the view model and the launcher come from the caller and pass straight through to
 * onAlertToggled or beginLossCalibrationEntry. The switch position and the button row change only
 * when the caller's state changes and the card recomposes.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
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
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.CardBackground
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.SwitchOffColor
import com.example.dymestyandroid.ui.theme.TextBlack90
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.LossViewModel

// アラートカードの中身: 画像、通知状態、ON/OFFスイッチ、ONの際のキャリブレーションボタン
@Composable
private fun LossAlertContent(
    alertEnabled: Boolean,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    lossViewModel: LossViewModel,
    prefs: SharedPreferences,
    showDistModal: MutableState<Boolean>,
    tmpAlert: MutableState<Float>,
    tmpAlert2: MutableState<Float>,
    tmpAlert3: MutableState<Float>,
    distSliderPos: MutableState<Float>,
    tmpAlert5: MutableState<Float>,
    tmpAlert6: MutableState<Boolean>,
    tmpAlert7: MutableState<Float>,
    tmpAlert8: MutableState<Float>,
    showCalibrationDialog: MutableState<Boolean>,
    calibrationValue: MutableFloatState,
) {
    // Everything sits inside AppCard, where the Column centers each child horizontally within 20dp
    // side and 22dp vertical padding.
    AppCard {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the image as decorative for accessibility services;
            // it spans the card's full width at a fixed 160dp height.
            Image(
                painter = painterResource(R.drawable.glasses),
                contentDescription = null,
                modifier = Modifier
                    .height(160.dp)
                    .fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.alert_notification_status),
                color = TextBlack90,
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal
            )
            Spacer(modifier = Modifier.height(8.dp))

            // アラートON/OFF設定
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The 4f and 1f weights split the row width 4:1, so the text wraps within four
                // fifths and the switch gets one fifth. The calibration row below uses the same
                // split, so both right-hand controls line up.
                Text(
                    text = stringResource(R.string.app_alert_enabled_desc),
                    modifier = Modifier.weight(4f),
                    color = Color.Black,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Start
                )
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The switch is controlled: checked always mirrors the alertEnabled argument,
                    // so a tap shows the new position only after the caller recomposes with a
                    // changed value. The tapped value goes last to onAlertToggled, after the
                    // holders in that function's own positional order, which differs from the
                    // order beginLossCalibrationEntry takes.
                    Switch(
                        checked = alertEnabled,
                        onCheckedChange = { isChecked ->
                            onAlertToggled(
                                lossViewModel, showDistModal, context, tmpAlert, tmpAlert2, launcher, tmpAlert3,
                                distSliderPos, prefs, tmpAlert5, tmpAlert6, tmpAlert7, tmpAlert8, showCalibrationDialog,
                                calibrationValue, isChecked
                            )
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = PrimaryBlue,
                            checkedBorderColor = PrimaryBlue,
                            uncheckedThumbColor = CardBackground,
                            uncheckedTrackColor = SwitchOffColor,
                            uncheckedBorderColor = SwitchOffColor,
                        )
                    )
                }
            }
            // This gap is composed whatever alertEnabled is, so it still adds space at the bottom
            // of the card when the calibration row is hidden.
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // キャリブレーションボタン / ONの際のみ表示
            if(alertEnabled){
                // The whole row leaves composition while alertEnabled is false, so the calibration
                // button can be tapped only while the switch is on.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = stringResource(R.string.loss_alert_text),
                        modifier = Modifier.weight(4f),
                        color = Color.Black,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                        textAlign = TextAlign.Start
                    )
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The picture follows tmpAlert6: oper_sample while it is false and oper
                        // once it is true, so any change the calibration flow makes to tmpAlert6
                        // restyles this button on the next recomposition. ContentScale.Crop fills
                        // the box while keeping the aspect ratio and cuts off the overflow.
                        Image(
                            painter = painterResource(
                                if (!tmpAlert6.value) R.drawable.oper_sample else R.drawable.oper
                            ),
                            contentDescription = "cali_button",
                            modifier = with(UiUtil) {
                                // The 21dp corner radius is more than half the 32dp height (16dp),
                                // so the clipped ends come out fully rounded.
                                Modifier
                                    .size(52.dp, 32.dp)
                                    .clip(RoundedCornerShape(21.dp))
                                    .noRippleClick {
                                        // A tap passes the preferences, context and state holders
                                        // to beginLossCalibrationEntry. These include
                                        // showCalibrationDialog and calibrationValue, which
                                        // onAlertToggled also receives, so both entry points act
                                        // on the same holders.
                                        beginLossCalibrationEntry(
                                            prefs,
                                            tmpAlert5,
                                            tmpAlert6,
                                            context,
                                            tmpAlert7,
                                            tmpAlert,
                                            tmpAlert8,
                                            showCalibrationDialog,
                                            calibrationValue
                                        )
                                    }
                            },
                            contentScale = ContentScale.Crop
                            )
                    }
                }
            }
        }
    }
}
