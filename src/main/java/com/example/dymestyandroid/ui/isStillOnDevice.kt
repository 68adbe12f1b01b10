/*
 * Checks on the IO dispatcher whether any event instance on the selected day still has the given
 * fingerprint.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun isStillOnDevice(
    context: Context,
    selectedDate: MutableState<LocalDate>,
    fp: CalendarEventFingerprintKey,
): Boolean = withContext(Dispatchers.IO) {
    // Uses the day's instances before fingerprint merging, so one surviving row counts as present;
    // an empty day gives false.
    loadInstancesForDayBeforeFingerprintMerge(
        context,
        selectedDate.value,
    ).any { calendarEventFingerprint(it) == fp }
}
