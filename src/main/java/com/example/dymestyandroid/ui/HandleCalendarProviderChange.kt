/*
 * Reacts to a calendar provider change notification by debouncing it, then reloading the selected
 * day's events on the IO dispatcher, and only after that requesting an incremental refresh of
 * marked dates. While a cloud refresh is running, it only sets a flag so that the marks refresh
 * can be done later. If the selected date changes during the wait, the notification is dropped.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun handleCalendarProviderChange(
	uri: Uri,
	selectedDate: MutableState<LocalDate>,
	isCloudRefreshInProgress: MutableState<Boolean>,
	pendingMarksRefreshAfterCloud: MutableState<Boolean>,
	context: Context,
	mailState: State<MailAccountUiState>,
	calendarEvents: MutableState<List<CalendarEvent>>,
	loadedForDate: MutableState<LocalDate?>,
	loadedMarkedMonths: androidx.compose.runtime.snapshots.SnapshotStateMap<LocalDate, Boolean>,
	loadingMarkedMonths: androidx.compose.runtime.snapshots.SnapshotStateMap<LocalDate, Boolean>,
	pendingMarkedMonths: androidx.compose.runtime.snapshots.SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
	visibleMonthStart: MutableState<LocalDate>,
	hasCalPerm: Boolean,
	scope: kotlinx.coroutines.CoroutineScope,
	monthListScrolling: MutableState<Boolean>,
	yearListScrolling: MutableState<Boolean>,
	calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
) {
	// The date is captured before the delay so that a navigation during the wait can be detected
	// by comparing against it afterwards.
	val date = selectedDate.value

    // Debounce provider notifications; wait longer while a cloud refresh is in progress.
    val waitMs = if (isCloudRefreshInProgress.value) 800L else 450L
    kotlinx.coroutines.delay(waitMs)
    // The flag is checked again after the delay because a cloud refresh may have started or
    // finished while waiting.
    if (isCloudRefreshInProgress.value) {
			// Defer the marks refresh while the cloud refresh is still running.
			pendingMarksRefreshAfterCloud.value = true
        return
    }
    // If the user navigated away while waiting, ignore this refresh.
    if (date != selectedDate.value) return

    // This is logged only when the refresh will actually proceed, after both early returns have
    // been passed.
    Timber.tag("ScheduleScreen").d("Calendar provider changed for date=$date uri=$uri")

    // Daily list refresh (selected day only).
    withContext(Dispatchers.IO) {
			// The reload finishes before the marks request below starts, so the day list is always
			// refreshed first.
			reloadSelectedDate(
				context = context,
				observerDate = date,
				mailState = mailState,
				selectedDate = selectedDate,
				calendarEvents = calendarEvents,
				loadedForDate = loadedForDate,
			)
    }

    // Refresh marked dates.
    requestMarkedDatesIncremental(
			loadedMarkedMonths = loadedMarkedMonths,
			loadingMarkedMonths = loadingMarkedMonths,
			pendingMarkedMonths = pendingMarkedMonths,
			visibleMonthStart = visibleMonthStart,
			selectedDate = selectedDate,
        hasCalPerm = hasCalPerm,
        scope = scope,
        context = context,
        monthListScrolling = monthListScrolling,
        yearListScrolling = yearListScrolling,
        calendarMarkedDates = calendarMarkedDates,
    )
}
