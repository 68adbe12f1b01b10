/*
 * Builds the body of a feedback dialog: a title and subtitle, an agree/disagree radio pair, a
 * log-day area shown only on agree, and cancel and submit buttons. Every piece of state is a
 * MutableState holder that the caller owns. Reads here therefore subscribe this composition to
 * recomposition, and writes show up at the caller. Cancel only clears uploadLogState. Submit
 * passes a loading check and the click guard, then launches FeedbackScreenContentSubmit in the
 * caller's scope with the same holders. That way it acts on whatever values they hold when it
 * runs.
 */
package com.example.dymestyandroid.ui

import android.content.Context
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
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.feedback.FeedbackAttachmentFile
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.buttonGray
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedbackScreenContentBlock(
    private val context: Context,
    private val isLoading: Boolean,
    private val isChecked: MutableState<Boolean>,
    private val logDays: MutableState<List<String>>,
    private val clientLogNoSavedMsg: String,
    private val logDayMenuExpanded: MutableState<Boolean>,
    private val selectedLogDay: MutableState<String>,
    private val clientLogSelectDayHintMsg: String,
    private val scope: CoroutineScope,
    private val invalidUserMsg: String,
    private val clientLogNeedLoginMsg: String,
    private val attachTooManyMsg: String,
    private val viewModel: FeedbackViewModel,
    private val uploadLogState: MutableState<Boolean>,
    private val lastConfirmSubmitAt: MutableLongState,
    private val attachments: MutableState<
      List<FeedbackAttachmentFile>
        >,
  private val feedbackType: MutableState<Type?>,
    private val feedbackContent: MutableState<String>,
    private val contactInfo: MutableState<String>,
) : @Composable () -> Unit {

  /**
   * Invoked during composition each time the caller emits this block; it keeps no state of its own
   * between invocations.
   */
  @Composable
  override fun invoke() {
    // wrapContentSize lets the dialog size itself to its children. The background is applied
    // before padding, so the white rounded card includes the 20dp/10dp inset.
    Column(
        modifier =
            Modifier.wrapContentSize()
                .background(Color.White, RoundedCornerShape(18.dp))
                .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
          Spacer(modifier = Modifier.height(10.dp))
          Text(
              text = context.getString(R.string.big_word),
              color = Color.Black,
              fontSize = 16.sp,
              fontWeight = FontWeight.SemiBold,
          )
          Spacer(modifier = Modifier.height(10.dp))
          Text(
              text = context.getString(R.string.small_word),
              color = buttonGray,
              fontSize = 14.sp,
              fontWeight = FontWeight.Normal,
          )
          Spacer(modifier = Modifier.height(10.dp))
          // Each option sits in its own weight(1f) row, so the two halves split the width equally
          // whatever their label lengths.
          Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                  // Both buttons read the same isChecked, so exactly one is ever selected. onClick
                  // assigns rather than toggles, so tapping the already selected option changes
                  // nothing. The colours are given by position as selected, unselected,
                  // disabled-selected and disabled-unselected.
                  RadioButton(
                      selected = isChecked.value,
                      onClick = { isChecked.value = true },
                      enabled = true,
                      colors =
                          RadioButtonColors(
                              primaryBlue, Color.Gray, primaryBlue, Color.Gray),
                  )
                  Text(
                      text = context.getString(R.string.app_agree),
                      color = Color.Black,
                      fontSize = 14.sp,
                      fontWeight = FontWeight.SemiBold,
                  )
                }
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                  RadioButton(
                      selected = !isChecked.value,
                      onClick = { isChecked.value = false },
                      enabled = true,
                      colors =
                          RadioButtonColors(
                              primaryBlue, Color.Gray, primaryBlue, Color.Gray),
                  )
                  Text(
                      text = context.getString(R.string.app_disagree),
                      color = Color.Black,
                      fontSize = 14.sp,
                      fontWeight = FontWeight.SemiBold,
                  )
                }
              }

          // The log-day area exists only while the agree option is selected. Switching to disagree
          // removes it, but selectedLogDay keeps its last value.
          if (isChecked.value) {
            // With no saved log days there is nothing to choose, so a static message replaces the
            // dropdown.
            if (logDays.value.isEmpty()) {
              Box(
                  modifier =
                      Modifier.fillMaxWidth()
                          .background(
                              backgroundPrimary,
                              RoundedCornerShape(10.dp),
                          )
                          .padding(horizontal = 20.dp, vertical = 16.dp),
                  contentAlignment = Alignment.CenterStart,
              ) {
                Text(
                    text = clientLogNoSavedMsg,
                    color = textPrimary,
                    fontSize = 16.sp,
                )
              }
            } else {
              // The same shape is shared by the clip on the box and the menu inside it, so their
              // corners match.
              val menuShape = RoundedCornerShape(18.dp)
              // The expanded flag lives in logDayMenuExpanded, owned by the caller, so
              // FeedbackScreenContentMenu can also close the menu after a pick.
              ExposedDropdownMenuBox(
                  expanded = logDayMenuExpanded.value,
                  onExpandedChange = { expanded ->
                    if (!isLoading) {
                      // While isLoading is true, this callback ignores both opening and closing,
                      // so the menu stays in whatever state it had when loading began.
                      logDayMenuExpanded.value = expanded
                    }
                  },
                  modifier = Modifier.fillMaxWidth().clip(menuShape),
              ) {
                // The menu writes the chosen day into selectedLogDay, the same holder the submit
                // step later reads.
                FeedbackScreenContentMenu(
                    menuShape = menuShape,
                    menuBackground = Color.White,
                    selectedLogDay = selectedLogDay,
                    clientLogSelectDayHintMsg = clientLogSelectDayHintMsg,
                    logDayMenuExpanded = logDayMenuExpanded,
                    logDays = logDays,
                    context = context,
                )
              }
            }
          }
          Spacer(modifier = Modifier.height(20.dp))

          Row(
              modifier = Modifier.fillMaxWidth(),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(24.dp),
          ) {
            // Cancel only sets uploadLogState to false. The choice, the selected day, attachments,
            // type, content and contact are left as they are.
            UiUtil.ImageButtonClick(
                modifier =
                    Modifier.border(
                            2.dp, primaryBlue, RoundedCornerShape(18.dp))
                        .weight(1f),
                text = stringResource(R.string.common_cancel),
                onClick = {
                  uploadLogState.value = false
                },
                textSize = 18,
                textColor = Color.Black,
            )

            // Submit is visually distinct (filled rather than bordered), and in the shared row
            // both buttons take weight(1f) with 24dp between them.
            UiUtil.ImageButtonClick(
                modifier =
                    Modifier.background(
                            primaryBlue,
                            RoundedCornerShape(18.dp))
                        .weight(1f),
                text = stringResource(R.string.common_submit),
                onClick = {
                  // Ignore taps while loading and repeated taps swallowed by the click guard
                  if (!isLoading && consumeClick(
                          lastConfirmSubmitAt.longValue,
                          { lastConfirmSubmitAt.longValue = it },
                          source = "ui_submit",
                      )
                  ) {
                    // The && short-circuits, so consumeClick is not even called while loading, and
                    // lastConfirmSubmitAt is not updated by those taps. The guard receives the
                    // last accepted time and a setter for recording a new one. The coroutine runs
                    // in the caller's scope, so it is tied to that scope's lifetime rather than to
                    // this composition. Because holders rather than values are passed,
                    // FeedbackScreenContentSubmit sees any edits made after the tap.
                    scope.launch(
                        block =
                            FeedbackScreenContentSubmit(
                                context = context,
                                invalidUserMsg = invalidUserMsg,
                                clientLogNoSavedMsg = clientLogNoSavedMsg,
                                clientLogSelectDayHintMsg = clientLogSelectDayHintMsg,
                                clientLogNeedLoginMsg = clientLogNeedLoginMsg,
                                attachTooManyMsg = attachTooManyMsg,
                                viewModel = viewModel,
                                isChecked = isChecked,
                                logDays = logDays,
                                selectedLogDay = selectedLogDay,
                                attachments = attachments,
                                uploadLogState = uploadLogState,
                                feedbackType = feedbackType,
                                feedbackContent = feedbackContent,
                                contactInfo = contactInfo,
                            )
                    )
                  }
                },
                textSize = 18,
                textColor = Color.White,
            )
          }
        }
  }
}
