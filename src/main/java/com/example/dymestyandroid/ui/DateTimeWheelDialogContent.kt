/*
 * Shows a modal date-time wheel over a dimmed backdrop. The user's edits go only into a draft
 * state until they press Set, which turns that draft into the event's date plus start or end time.
 * Which side is edited comes from dateTimePickerTarget. The edited side and the other side's
 * current time both pass through normalizeStartEndStrictOrder before all four hour and minute
 * states are written. The backdrop and the cancel button both close the dialog by clearing
 * showDateTimeWheelDialog.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.commandiron.wheel_picker_compose.WheelDateTimePicker
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.theme.dividerColor
import com.example.dymestyandroid.ui.utils.UiUtil
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Keeps no state of its own: every result is written straight into the caller's MutableState
 * objects. dateTimeDraft also sets where the wheel opens, so whatever it holds when the dialog
 * appears is the first value shown.
 */
internal class DateTimeWheelDialogContent(
	private val showDateTimeWheelDialog: MutableState<Boolean>,
	private val context: Context,
	private val dateTimePickerTarget: MutableState<DateTimePickerTarget>,
	private val dateTimeDraft: MutableState<LocalDateTime>,
	private val newEndHour: MutableState<Int>,
	private val newEndMinute: MutableState<Int>,
	private val newEventDate: MutableState<LocalDate>,
	private val newStartHour: MutableState<Int>,
	private val newStartMinute: MutableState<Int>
) {
	@Composable
	operator fun invoke() = with(UiUtil) {
		Box(modifier = Modifier
			.fillMaxSize()
			.background(Color.Black.copy(alpha = 0.45f))
			.noRippleClick {
				// Closing here commits nothing to the event states, but dateTimeDraft still holds
				// the last snapped value.
				showDateTimeWheelDialog.value = false
			}
			,contentAlignment = Alignment.Center) {
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 24.dp)
					.clip(RoundedCornerShape(20.dp))
					.background(SheetBg)
					// Swallows taps on the sheet so they don't reach the dismissing backdrop
					.noRippleClick {}
					.padding(20.dp),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start
			) {
				// The when covers both targets, START and END, so the title always resolves to one
				// of the two string resources.
				val currentDateTarget = when (dateTimePickerTarget.value) {
					DateTimePickerTarget.START -> context.getString(R.string.reminder_start_title)
					DateTimePickerTarget.END -> context.getString(R.string.reminder_end_title)
				}
				Text(
					text = currentDateTarget,
					color = Brand,
					fontSize = 18.sp,
					fontWeight = FontWeight.SemiBold
				)
				Spacer(modifier = Modifier.height(12.dp))
				// Each snap overwrites the draft, so the draft always matches the wheel's
				// position. The upper bound is fixed at 23:59 on 31 December 2100.
				WheelDateTimePicker(
					startDateTime = dateTimeDraft.value,
					minDateTime = PickerMinDateTime,
					maxDateTime = LocalDateTime.of(2100, 12, 31, 23, 59),
					onSnappedDateTime = { snapped ->
						dateTimeDraft.value = snapped
					}
				)
				Spacer(modifier = Modifier.height(14.dp))
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.spacedBy(12.dp),
					verticalAlignment = Alignment.Top
				) {
					// Cancel behaves like a backdrop tap and leaves the date and time states
					// unchanged.
					OutlinedButton(
						onClick = { showDateTimeWheelDialog.value = false },
						modifier = Modifier.weight(1f),
						shape = RoundedCornerShape(16.dp),
						border = BorderStroke(1.dp, dividerColor),
						content = { with(ScheduleCancelButtonLabel(context)) { invoke() } },
					)
					Button(
						onClick = {
							when (dateTimePickerTarget.value) {
								DateTimePickerTarget.START -> {
									// The drafted hour and minute are paired with the stored end
									// time. The result's first item becomes the start and its
									// second becomes the end, so confirming a start can also
									// change the end.
									val strict = normalizeStartEndStrictOrder(
										start = EventTimeHm(dateTimeDraft.value.hour, dateTimeDraft.value.minute),
										end = EventTimeHm(newEndHour.value, newEndMinute.value)
									)
									// Both branches take the event date from the draft, so
									// choosing an end also sets the event's date.
									newEventDate.value = dateTimeDraft.value.toLocalDate()
									newStartHour.value = strict.first.hour
									newStartMinute.value = strict.first.minute
									newEndHour.value = strict.second.hour
									newEndMinute.value = strict.second.minute
								}
								DateTimePickerTarget.END -> {
									// This mirrors the START branch, with the stored start paired
									// with the drafted end, so confirming an end can also rewrite
									// the start.
									val strict = normalizeStartEndStrictOrder(
										start = EventTimeHm(newStartHour.value, newStartMinute.value),
										end = EventTimeHm(dateTimeDraft.value.hour, dateTimeDraft.value.minute)
									)
									newEventDate.value = dateTimeDraft.value.toLocalDate()
									newStartHour.value = strict.first.hour
									newStartMinute.value = strict.first.minute
									newEndHour.value = strict.second.hour
									newEndMinute.value = strict.second.minute
								}
							}
							showDateTimeWheelDialog.value = false
						},
						modifier = Modifier.weight(1f),
						shape = RoundedCornerShape(16.dp),
						colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
						content = { with(ScheduleSetButtonLabel(context)) { invoke() } },
					)
				}
			}
		}
	}
}
