/*
 * Draws the schedule screen's top row. A return-to-current-month control shows only while month
 * view is scrolled away from today's month, and a round add button opens the add-event sheet. All
 * state is held in caller-owned MutableState holders. The row reads the view mode and visible
 * month during composition, so changes to them redraw it. Only the add button's click handler
 * writes to state: it resets the new-event form fields, then sets the sheet selection.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime

@Composable
internal fun ScheduleScreenHeaderRow(
    today: LocalDate,
    calendarViewMode: MutableState<CalendarZoomMode>,
    visibleMonthStart: MutableState<LocalDate>,
    switchToMonthAtToday: () -> Unit,
    context: Context,
    newTitle: MutableState<String>,
    newDesc: MutableState<String>,
    newAllDay: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    newEventDate: MutableState<LocalDate>,
    newStartHour: MutableState<Int>,
    newStartMinute: MutableState<Int>,
    newEndHour: MutableState<Int>,
    newEndMinute: MutableState<Int>,
    newReminderEnabled: MutableState<Boolean>,
    newReminderDateTime: MutableState<LocalDateTime>,
    newReminderLeadMinutes: MutableState<Int?>,
    draftReminderDateTime: MutableState<LocalDateTime>,
    draftReminderLeadMinutes: MutableState<Int?>,
    newReminderMinutes: MutableState<Int?>,
    scheduleEventSheet: MutableState<ScheduleEventSheet?>,
) {
    // Single row: month-back control on the left, add button on the right.
    val currentMonthStart = today.withDayOfMonth(1)
    // The check compares first-of-month dates, so visibleMonthStart must hold a month's first day.
    // For example, if today is the 17th and visibleMonthStart is the 1st of that same month, the
    // control is hidden. A mid-month value would never match, so the control would stay visible.
    val showMonthBack =
        calendarViewMode.value == CalendarZoomMode.MONTH &&
                visibleMonthStart.value != currentMonthStart
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes this box take all leftover width, which keeps the add button at the
        // right edge even while the back control is hidden or collapsing.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // On entry the control fades in over 180 ms as its width expands. On exit it fades out
            // over 160 ms as its width shrinks.
            androidx.compose.animation.AnimatedVisibility(
                visible = showMonthBack,
                enter = (fadeIn(animationSpec = tween(180)) +
                        expandHorizontally(animationSpec = tween(180))),
                exit = (fadeOut(animationSpec = tween(160)) +
                        shrinkHorizontally(animationSpec = tween(160)))
            ) {
                SwitchToMonthButton(
                    switchToMonthAtToday = switchToMonthAtToday,
                    context = context
                )
            }
        }
        // The all-day flag and the start time must be reset before the reminder base is computed.
        // Otherwise a stale time from an earlier draft would feed the reminder. With these
        // defaults the event runs from 12:00 to 13:00 on the selected date, and both the committed
        // and draft reminder times start from that 12:00 start. The sheet is set last, so it opens
        // on a form that is already filled.
        Button(
            onClick = {
                newTitle.value = ""
                newDesc.value = ""
                newAllDay.value = false
                newEventDate.value = selectedDate.value
                newStartHour.value = 12
                newStartMinute.value = 0
                newEndHour.value = 13
                newEndMinute.value = 0
                newReminderEnabled.value = false
                newReminderDateTime.value =
                    reminderBaseStartDateTime(
                        selectedDate.value,
                        newAllDay.value,
                        newStartHour.value,
                        newStartMinute.value
                    )
                newReminderLeadMinutes.value = null
                draftReminderDateTime.value = newReminderDateTime.value
                draftReminderLeadMinutes.value = null
                newReminderMinutes.value = null
                scheduleEventSheet.value = ScheduleEventSheet.Add
            },
            modifier = Modifier.size(51.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Brand,
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // The zero content padding gives this label the full 51 dp circle instead of the
            // button's default inner padding.
            ScheduleScreenAddLabel()
        }
    }
}
