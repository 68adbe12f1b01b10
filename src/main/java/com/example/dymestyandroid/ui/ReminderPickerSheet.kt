/*
 * Shows a modal reminder picker over a dimmed backdrop. The wheel edits a draft date-time, and
 * Confirm copies that draft into the committed reminder state. The caller owns all state: the
 * sheet reads the event date, all-day flag and start time to build a base start, and it writes the
 * draft values, the committed values and the visibility flag. Each snap recomputes the draft lead
 * minutes against that base. Changing the reset nonce recreates the wheel at the current draft
 * value.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.commandiron.wheel_picker_compose.WheelDateTimePicker
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.DividerColor
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Every dismiss path sets showReminderPickerDialog to false. Only Confirm writes
 * newReminderDateTime and newReminderLeadMinutes, so a backdrop tap or Cancel leaves the committed
 * reminder unchanged while the draft keeps its last snapped value.
 */
@Composable
internal fun ReminderPickerSheet(
    showReminderPickerDialog: MutableState<Boolean>,
    context: Context,
    newEventDate: MutableState<LocalDate>,
    newAllDay: MutableState<Boolean>,
    newStartHour: MutableState<Int>,
    newStartMinute: MutableState<Int>,
    reminderPickerResetNonce: MutableIntState,
    draftReminderDateTime: MutableState<LocalDateTime>,
    draftReminderLeadMinutes: MutableState<Int?>,
    newReminderDateTime: MutableState<LocalDateTime>,
    newReminderLeadMinutes: MutableState<Int?>,
) {
    // A tap anywhere outside the card lands on this translucent full-screen layer and closes the
    // sheet without committing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .noRippleClick { showReminderPickerDialog.value = false },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(SheetBg)
                // Swallows taps so they don't reach the dismissing backdrop.
                .noRippleClick { }
                .padding(20.dp),
        ) {
            val baseDay = newEventDate.value
            // Lead minutes, both draft and committed, are measured against this base. It is
            // rebuilt on each recomposition from the event's current date, all-day flag and start
            // time.
            val baseReminderDateTime = reminderBaseStartDateTime(
                eventDate = baseDay,
                allDay = newAllDay.value,
                startHour = newStartHour.value,
                startMinute = newStartMinute.value,
            )
            Text(
                text = context.getString(R.string.reminder_title),
                color = Brand,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Re-created whenever the nonce changes so the wheel resets to the draft value.
            key(reminderPickerResetNonce.intValue) {
                // The wheel is bounded from PickerMinDateTime up to 23:59 on 31 December 2100. The
                // snap callback is remembered per base value, so a changed event date or start
                // time gives a fresh callback that measures the lead against the new base instead
                // of a stale one.
                WheelDateTimePicker(
                    startDateTime = draftReminderDateTime.value,
                    minDateTime = PickerMinDateTime,
                    maxDateTime = LocalDateTime.of(2100, 12, 31, 23, 59),
                    onSnappedDateTime = remember(baseReminderDateTime) {
                        { snappedDateTime: LocalDateTime ->
                            draftReminderDateTime.value = snappedDateTime
                            // The draft lead is recomputed on every snap so it always matches the
                            // wheel position. It can be null, because reminderPresetLeadMinutes
                            // returns Int?.
                            draftReminderLeadMinutes.value =
                                reminderPresetLeadMinutes(snappedDateTime, baseReminderDateTime)
                        }
                    },
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only hides the sheet. It does not roll the draft back, so any snapped
                // value stays in draftReminderDateTime.
                OutlinedButton(
                    onClick = { showReminderPickerDialog.value = false },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, DividerColor),
                ) {
                    Text(
                        text = context.getString(R.string.cancel),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        color = TextMuted,
                    )
                }
                // The draft value is read from state at click time, not at composition, so the
                // latest snap is committed. The lead is recomputed here rather than copied from
                // draftReminderLeadMinutes, which keeps it tied to the base current at confirm
                // time. Remembering the handler keyed on the base recreates it whenever that base
                // changes.
                Button(
                    onClick = remember(baseReminderDateTime) {
                        {
                            val snappedDateTime = draftReminderDateTime.value
                            newReminderDateTime.value = snappedDateTime
                            newReminderLeadMinutes.value =
                                reminderPresetLeadMinutes(snappedDateTime, baseReminderDateTime)
                            showReminderPickerDialog.value = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
                ) {
                    Text(
                        text = context.getString(R.string.confirm),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                    )
                }
            }
        }
    }
}
