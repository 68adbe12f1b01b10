/*
 * Deletes a schedule event in a coroutine while marking it as in progress, then refreshes the
 * selected day's list and the calendar's marked dates. It then re-reads the device calendar by
 * fingerprint and shows a success toast only when every check passes. Otherwise it logs any cloud
 * rejections.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onScheduleEventDeleted(
    template: CalendarEvent,
    reloadSelectedDayEvents: () -> Unit,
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
    scope.launch {
        // Set before any IO so the UI can show this event as being deleted; the finally block
        // resets it.
        deletingEventId.value = template.eventId
        try {
            // Taken from the template before deleting, so it can be matched against the day's rows
            // afterwards.
            val key = calendarEventFingerprint(template)
            val outcome = deleteEventOutcome(
                context = context,
                template = template,
                selectedDate = selectedDate,
            )
            // Runs even when the outcome is null, so the list follows the device state after any
            // attempt.
            reloadSelectedDayEvents()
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
            // A null outcome skips both the confirmation and the toast.
            if (outcome != null) {
                // Re-read the day to confirm the event is really gone from the device calendar
                val stillOnDevice = isStillOnDevice(
                    context = context,
                    selectedDate = selectedDate,
                    fp = key,
                )
                // All three must hold. For example, deletedLocalRows = 1 with no matching row left
                // and a successful flush shows success. With the same rows but a failed flush,
                // control goes to the else branch.
                if (outcome.deletedLocalRows > 0 && !stillOnDevice && outcome.cloudFlushSucceeded) {
                    deletingEventId.value = null
                    ToastUtils.showShort(context, R.string.schedule_delete_success)
                } else {
                    // A failure that carries no messages ends without logging or a toast.
                    if (outcome.cloudRejectedMessages.isNotEmpty()) {
                        logScheduleCloudRejected(context, outcome.cloudRejectedMessages)
                    }
                }
            }
        } finally {
            // Only clear the marker if it still belongs to this event
            if (deletingEventId.value == template.eventId) {
                deletingEventId.value = null
            }
        }
    }
}
