package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.dymestyandroid.R

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes local rows matching [template], refreshes the day list and the month markers, then checks whether the event
 * still loads for the selected day.
 * Shows a success snackbar only when rows were removed, the event is gone and the cloud flush succeeded; otherwise
 * logs cloud rejections, if any, and does not claim success.
 */
internal suspend fun deleteScheduleEvent(
    template: CalendarEvent,
    reloadSelectedDayEvents: () -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
    deletingEventId: MutableState<Long?>,
    selectedDate: MutableState<LocalDate>,
    loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    visibleMonthStart: MutableState<LocalDate>,
    hasCalPerm: Boolean,
    scope: CoroutineScope,
    monthListScrolling: MutableState<Boolean>,
    yearListScrolling: MutableState<Boolean>,
    calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
) {
    // Marks this event as being deleted; the finally block clears it unless another delete
    // replaced the id meanwhile.
    deletingEventId.value = template.eventId
    try {
        val key = calendarEventFingerprint(template)
        val outcome =
            withContext(Dispatchers.IO) {
                loadDeleteOutcome(context, selectedDate, template)
            }
        // Refreshes run even when outcome is null, so the UI shows whatever the delete changed.
        reloadSelectedDayEvents()
        requestMarkedDatesIncremental(
            loadedMarkedMonths,
            loadingMarkedMonths,
            pendingMarkedMonths,
            visibleMonthStart,
            selectedDate,
            hasCalPerm,
            scope,
            context,
            monthListScrolling,
            yearListScrolling,
            calendarMarkedDates,
        )
        // A null outcome skips the snackbar and logging; the marker is still cleared below.
        if (outcome == null) return
        val stillOnDevice =
            withContext(Dispatchers.IO) {
                isStillOnDevice(context, selectedDate, key)
            }
        // Success needs rows removed, the fingerprint gone from the day, and a successful cloud
        // flush.
        val ok =
            outcome.deletedLocalRows > 0 &&
                !stillOnDevice &&
                outcome.cloudFlushSucceeded
        if (ok) {
            // Cleared before showSnackbar, which suspends until the snackbar is dismissed.
            deletingEventId.value = null
            val msg = context.getString(R.string.schedule_delete_success)
            snackbarHostState.showSnackbar(msg)
        } else if (outcome.cloudRejectedMessages.isNotEmpty()) {
            logScheduleCloudRejected(context, outcome.cloudRejectedMessages)
        }
    } finally {
        // Skipped when another event's delete now owns the marker.
        if (deletingEventId.value == template.eventId) deletingEventId.value = null
    }
}
