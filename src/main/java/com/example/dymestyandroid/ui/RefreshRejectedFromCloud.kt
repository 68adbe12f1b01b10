/*
 * Runs one cloud-first refresh of the schedule screen, turning a ScheduleRefreshConfig and the
 * current mail binding into arguments for refreshScheduleScreenFromCloudFirst. The Gmail and
 * Outlook bound flags are read once from mailState when the call starts. Loaded cloud events reach
 * the day list through applyLoadedEvents, together with the caller's generation number and the
 * shared refreshGeneration, selectedDate, calendarEvents and loadedForDate state. The function
 * returns the list of strings that the underlying call produces.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState

import java.time.LocalDate

/**
 * The local-first snapshot is emitted only when both emitLocalFirstSnapshot and updateDayList are
 * set; if updateDayList is false, the snapshot is suppressed and loaded events are not applied.
 * useSyncApi maps to syncCloudUserScheduleFirst, and the sync window bounds pass through
 * unchanged.
 */
private suspend fun refreshRejectedFromCloud(
    context: Context,
    date: LocalDate,
    monthStart: LocalDate,
    config: ScheduleRefreshConfig,
    mailState: State<MailAccountUiState>,
    gen: Int,
    refreshGeneration: MutableIntState,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate>
): List<String> =
    refreshScheduleScreenFromCloudFirst(
        context = context,
        date = date,
        monthStart = monthStart,
        gmailBound = mailState.value.gmailBound,
        outlookBound = mailState.value.outlookBound,
        requestLocalSystemSync = config.requestLocalSystemSync,
        cloudAddIfMissingOnly = config.cloudAddIfMissingOnly,
        emitLocalFirstSnapshot = config.emitLocalFirstSnapshot && config.updateDayList,
        onCloudEventsLoaded = { loaded ->
            if (config.updateDayList) applyLoadedEvents(refreshGeneration, selectedDate, calendarEvents, loadedForDate, gen, date, loaded)
        },
        pullUserScheduleFromCloud = config.pullUserScheduleFromCloud,
        syncCloudUserScheduleFirst = config.useSyncApi,
        syncWindowStartMs = config.syncWindowStartMs,
        syncWindowEndMs = config.syncWindowEndMs
    )
