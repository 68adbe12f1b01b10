/*
 * Holds everything one schedule refresh needs so a coroutine can start it later. run reads the
 * current mail binding flags, forwards the config options to refreshScheduleScreenFromCloudFirst
 * and returns its string list. A local-first snapshot goes to applyLoadedEvents with the shared
 * day-list state and the generation captured at construction.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate

internal class ScheduleRefreshRejectedRunner(
    private val context: Context,
    private val date: LocalDate,
    private val monthStart: LocalDate,
    private val config: ScheduleRefreshConfig,
    private val mailState: State<MailAccountUiState>,
    private val gen: Int,
    private val refreshGeneration: MutableIntState,
    private val selectedDate: MutableState<LocalDate>,
    private val calendarEvents: MutableState<List<CalendarEvent>>,
    private val loadedForDate: MutableState<LocalDate?>,
) {
    /**
     * mailState is read when run is called, not when the runner is built, so binding changes made
     * in between are seen.
     */
    suspend fun run(): List<String> =
        refreshScheduleScreenFromCloudFirst(
            context = context,
            date = date,
            monthStart = monthStart,
            gmailBound = mailState.value.gmailBound,
            outlookBound = mailState.value.outlookBound,
            requestLocalSystemSync = config.requestLocalSystemSync,
            cloudAddIfMissingOnly = config.cloudAddIfMissingOnly,
            emitLocalFirstSnapshot = config.emitLocalFirstSnapshot && config.updateDayList,
            onDayLocalFirstReady = { local ->
                if (config.updateDayList) {
                    // The snapshot is applied only when the day list is being updated. With
                    // updateDayList false, emitLocalFirstSnapshot is also passed as false, so no
                    // snapshot is requested.
                    applyLoadedEvents(
                        refreshGeneration = refreshGeneration,
                        selectedDate = selectedDate,
                        calendarEvents = calendarEvents,
                        loadedForDate = loadedForDate,
                        gen = gen,
                        date = date,
                        pairs = local,
                    )
                }
            },
            pullUserScheduleFromCloud = config.pullUserScheduleFromCloud,
            useSyncApi = config.useSyncApi,
            syncWindowStartMs = config.syncWindowStartMs,
            syncWindowEndMs = config.syncWindowEndMs,
        )
}
