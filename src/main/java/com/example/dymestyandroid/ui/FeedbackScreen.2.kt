/*
 * Renders the body of a feedback dialog inside a column: a title and subtitle, an agree/disagree
 * radio pair, an optional date picker, and a submit/cancel button row. All state is hoisted, so
 * the caller passes in MutableState holders and this code only reads and writes them. The caller
 * therefore owns every value across recompositions and across openings of the dialog. When the
 * user agrees and dates exist, the picker field records its window position and size, and
 * FeedbackGlassDropdownOverlay uses them to draw the list over the field. Picking an entry goes
 * through onDropdownSelected, submit hands every input and holder to submitFeedback, and cancel
 * only clears dialogOpenState.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.logging.ClientDailyLog
import com.example.dymestyandroid.ui.components.common.GlassDialogButtonRow
import com.example.dymestyandroid.ui.components.common.GlassDialogTitle
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.buttonGray
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.ui.viewmodel.FeedbackViewModel
import kotlinx.coroutines.CoroutineScope

// Body of the feedback dialog: the agree and disagree choices, the date dropdown with its anchor
// measurement, and the submit and cancel buttons.
@Composable
private fun ColumnScope.FeedbackDialogContent(
    readOnly: Boolean,
    context: android.content.Context,
    scope: CoroutineScope,
    subject: String,
    selectedLabel: String,
    hint: String,
    contact: String,
    message: String,
    model: FeedbackViewModel,
    agreeState: androidx.compose.runtime.MutableState<Boolean>,
    datesState: androidx.compose.runtime.MutableState<List<String>>,
    selectedDayState: androidx.compose.runtime.MutableState<String?>,
    dropdownExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    submitTimeState: androidx.compose.runtime.MutableLongState,
    contactState: androidx.compose.runtime.MutableState<String>,
    dialogOpenState: androidx.compose.runtime.MutableState<Boolean>,
    sendingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<Boolean>,
    messageState: androidx.compose.runtime.MutableState<String>
) {
    GlassDialogTitle(stringResource(R.string.big_word))
    Text(
        text = stringResource(R.string.small_word),
        color = buttonGray,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center
    )
    // Gap between the heading text and the choice row, sized by the shared AppDimens spacing so it
    // matches the gap above the buttons.
    Spacer(Modifier.height(AppDimens.componentGap))
    // The outer row splits the width between the two choices, with componentGap between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.componentGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both halves use weight(1f), so each choice gets the same width whatever its label
        // length, and the second radio button lines up from the middle.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clicking sets agreeState to true rather than toggling it, so a repeated click on an
            // already selected button changes nothing. The disabled colors repeat the enabled
            // ones, so a disabled button would look the same as an enabled one.
            RadioButton(
                selected = agreeState.value,
                onClick = { agreeState.value = true },
                colors = RadioButtonColors(
                    selectedColor = primaryBlue,
                    unselectedColor = Color.Gray,
                    disabledSelectedColor = primaryBlue,
                    disabledUnselectedColor = Color.Gray
                )
            )
            Text(
                stringResource(R.string.app_agree),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is the negation of agreeState, so exactly one of the two buttons is always
            // shown as selected, and a single boolean holds the whole choice.
            RadioButton(
                selected = !agreeState.value,
                onClick = { agreeState.value = false },
                colors = RadioButtonColors(
                    selectedColor = primaryBlue,
                    unselectedColor = Color.Gray,
                    disabledSelectedColor = primaryBlue,
                    disabledUnselectedColor = Color.Gray
                )
            )
            Text(
                stringResource(R.string.app_disagree),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
    // The date section exists only while agreeing. Switching to disagree removes the field and any
    // open overlay from composition. The remembered anchor values below are then dropped and
    // measured again when the section returns.
    if (agreeState.value) {
        // With no dates to offer, a plain read-only box shows selectedLabel instead of a dropdown,
        // so nothing can be expanded.
        if (datesState.value.isEmpty()) {
            LiquidGlassSurface(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(text = selectedLabel, color = textPrimary, fontSize = 16.sp)
                }
            }
        } else {
            // Both start at zero and hold those values until the first layout pass.
            // onGloballyPositioned then writes them, and the overlay reads the updated values on
            // recomposition.
            val anchorOffsetState = remember { mutableStateOf(IntOffset.Zero) }
            val anchorSizeState = remember { mutableStateOf(IntSize.Zero) }
            // A null selected day maps to an empty string, which the field text below treats as
            // "nothing chosen" and replaces with the hint.
            val displayDate = selectedDayState.value?.let { ClientDailyLog.humanDayLabel(it) } ?: ""
            LiquidGlassSurface(
                modifier = with(UiUtil) {
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        // Records the anchor position and size for placing the dropdown overlay.
                        .onGloballyPositioned { coordinates ->
                            val pos = coordinates.positionInWindow()
                            // Window coordinates are floats and are truncated toward zero, so a
                            // position of 120.7 becomes 120.
                            anchorOffsetState.value = IntOffset(pos.x.toInt(), pos.y.toInt())
                            anchorSizeState.value = coordinates.size
                        }
                        .noRippleClick {
                            // In read-only mode the field still shows the current date, but taps
                            // do not open or close the list.
                            if (!readOnly) {
                                dropdownExpandedState.value = !dropdownExpandedState.value
                            }
                        }
                }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no date chosen, the hint is drawn at 16sp in textPrimary at 60% alpha.
                    // A chosen date is drawn at 18sp in black. maxLines = 1 stops a long label
                    // from growing the fixed 54dp field.
                    Text(
                        text = displayDate.ifEmpty { hint },
                        color = if (displayDate.isEmpty()) textPrimary.copy(alpha = 0.6f) else Color.Black,
                        fontSize = if (displayDate.isEmpty()) 16.sp else 18.sp,
                        maxLines = 1
                    )
                    // The arrow points up while the list is open and down while it is closed,
                    // following dropdownExpandedState.
                    Icon(
                        imageVector = if (dropdownExpandedState.value) {
                            Icons.Filled.KeyboardArrowUp
                        } else {
                            Icons.Filled.KeyboardArrowDown
                        },
                        contentDescription = null,
                        tint = textSecondary
                    )
                }
            }
            // The overlay is composed only while expanded. Its onDismiss sets the flag to false,
            // which removes it on the next recomposition.
            if (dropdownExpandedState.value) {
                // Options are mapped from datesState in the same order, so the index given to
                // onSelect also indexes the raw entry in datesState. onDropdownSelected receives
                // the raw list and that index, not the displayed label.
                FeedbackGlassDropdownOverlay(
                    anchorOffset = anchorOffsetState.value,
                    anchorSize = anchorSizeState.value,
                    options = datesState.value.map { ClientDailyLog.humanDayLabel(it) },
                    onSelect = { index ->
                        onDropdownSelected(context, datesState, selectedDayState, dropdownExpandedState, index)
                    },
                    onDismiss = { dropdownExpandedState.value = false }
                )
            }
        }
    }
    Spacer(Modifier.height(AppDimens.componentGap))
    // Both labels are read here in composable scope because stringResource is a composable call
    // and cannot be used inside the onConfirm and onDismiss lambdas.
    val btnSubmit = stringResource(R.string.common_submit)
    val btnCancel = stringResource(R.string.common_cancel)
    // Submit forwards both the plain inputs and the state holders, so submitFeedback can read the
    // current choice and date and update the sending, error and dialog-open flags itself. Cancel
    // only closes the dialog and leaves every other state unchanged.
    GlassDialogButtonRow(
            confirmText = btnSubmit,
            onConfirm = {
            submitFeedback(
                readOnly = readOnly,
                scope = scope,
                submitTimeState = submitTimeState,
                context = context,
                subject = subject,
                selectedLabel = selectedLabel,
                hint = hint,
                contact = contact,
                message = message,
                model = model,
                agreeState = agreeState,
                datesState = datesState,
                selectedDayState = selectedDayState,
                contactState = contactState,
                dialogOpenState = dialogOpenState,
                sendingState = sendingState,
                errorState = errorState,
                messageState = messageState
            )
            },
            dismissText = btnCancel,
        onDismiss = { dialogOpenState.value = false }
    )
}
