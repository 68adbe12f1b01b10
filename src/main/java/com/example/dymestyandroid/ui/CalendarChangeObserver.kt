/*
 * Watches the calendar content provider and, after a short debounce, reloads the events of the
 * selected date and then asks for the month marks to be refreshed. All screen state lives in
 * Compose state objects handed in by the caller, and the observer only reads and writes them. The
 * running reload is kept in the shared refreshJob reference, so each new change cancels the
 * previous job before it launches its own. While a cloud refresh is in progress, the work is not
 * done here and pendingMarksRefreshAfterCloud is set instead.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * hasCalPerm is fixed when the observer is built and is only passed on to
 * requestMarkedDatesIncremental, while onChange checks permissions again on each call.
 */
internal class CalendarChangeObserver(
                handler: Handler,
                private val context: Context,
                private val selectedDate: MutableState<LocalDate>,
                private val isCloudRefreshInProgress: MutableState<Boolean>,
                private val pendingMarksRefreshAfterCloud: MutableState<Boolean>,
                private val mailState: androidx.compose.runtime.State<MailAccountUiState>,
                private val calendarEvents: MutableState<List<CalendarEvent>>,
                private val loadedForDate: MutableState<LocalDate?>,
                private val loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
                private val loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
                private val pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
                private val visibleMonthStart: MutableState<LocalDate>,
                private val hasCalPerm: Boolean,
                private val monthListScrolling: MutableState<Boolean>,
                private val yearListScrolling: MutableState<Boolean>,
                private val calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
                private val scope: kotlinx.coroutines.CoroutineScope,
                private val refreshJob: Ref.ObjectRef<Job?>,
            ) : android.database.ContentObserver(handler) {
                override fun onChange(selfChange: Boolean, uri: android.net.Uri?) {
                    Timber.tag("ScheduleScreen").d("ContentObserver.onChange(self=%s, uri=%s)", selfChange, uri)
                    if (!hasCalendarPermissions(context)) return
                    // Cancelling before reassigning leaves at most one pending reload per
                    // refreshJob, so a burst of provider notifications ends in a single reload
                    // after the last one.
                    refreshJob.element?.cancel()
                    refreshJob.element = scope.launch {
                        // The date is taken before the delay so that a change of selection during
                        // the wait can be detected below.
                        val requestDate = selectedDate.value
                        // Debounce: a newer change cancels this job before the delay ends.
                        kotlinx.coroutines.delay(if (isCloudRefreshInProgress.value) 800L else 450L)

                        // This is checked again after the delay because a cloud refresh may have
                        // started while waiting; the flag records that marks still need
                        // refreshing, and this job ends.
                        if (isCloudRefreshInProgress.value) {
                            pendingMarksRefreshAfterCloud.value = true
                            return@launch
                        }

                        // If another date was picked during the delay, the reload would be for a
                        // stale date, so the job ends here, also skipping the marks request.
                        if (requestDate != selectedDate.value) return@launch

                        Timber.tag("ScheduleScreen").d(
                            "Calendar provider changed for date=%s uri=%s",
                            requestDate,
                            uri
                        )
                        withContext(Dispatchers.IO) {
                            // The bound Gmail and Outlook flags are read at reload time, not when
                            // the change arrived.
                            val account = mailState.value
                            reloadForDate(
                                context = context,
                                date = requestDate,
                                gmailBound = account.gmailBound,
                                outlookBound = account.outlookBound
                            ) { reloaded ->
                                if (requestDate == selectedDate.value) {
                                    // The date is checked again in the callback because the
                                    // selection can change while loading; events and loadedForDate
                                    // are only set together, so they always describe the same day.
                                    calendarEvents.value = reloaded
                                    loadedForDate.value = requestDate
                                }
                            }
                        }

                        // This runs only after withContext returns, so marks are requested once
                        // the day's events have been reloaded.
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
                            calendarMarkedDates = calendarMarkedDates
                        )
                    }
                }
            }
