/*
 * Reacts to a calendar zoom mode change. Month mode stops year scrolling and moves the visible
 * month to the selected date's month. Other modes stop month scrolling.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.diag.TrackPageEnterLeave
import com.example.dymestyandroid.schedule.ScheduleFocusRequest
import com.example.dymestyandroid.schedule.cloud.stripRennorioAppScheduleOriginMarker
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 줌 모드가 바뀌면 실행된다. 월 모드에서는 연 스크롤 상태를 풀고 선택된 날짜가 속한 달의 첫날로 보이는 달을 맞추며, 그 밖의 모드에서는 월 스크롤 상태를 푼다. */
internal fun zoomableCalendarStripEffect(
    mode: CalendarZoomMode,
    onYearScrollStateChanged: (Boolean) -> Unit,
    selectedDate: LocalDate,
    onVisibleMonthStartChanged: (LocalDate) -> Unit,
    onMonthScrollStateChanged: (Boolean) -> Unit,
    visibleMonthStart: MutableState<LocalDate>,
) {
    if (mode == CalendarZoomMode.MONTH) {
        onYearScrollStateChanged(false)
        // Day 17 of any month becomes day 1 of that same month.
        val firstDay = selectedDate.withDayOfMonth(1)
        visibleMonthStart.value = firstDay
        onVisibleMonthStartChanged(firstDay)
    } else {
        onMonthScrollStateChanged(false)
    }
}

/**
 * The schedule page (route `schedule`): top bar with zoom and mail-account buttons, the header row
 * (back to this month, add), the calendar and the selected day's events, and the add/edit sheet
 * with its date-time and reminder pickers. Calendar permission is asked on entry; every day change,
 * resume, provider change and mail binding change runs a cloud-first refresh of the day and marks.
 */
@Composable
fun ScheduleScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel = scheduleActivityViewModel()
    val mailState = viewModel.mailAccountState.collectAsStateWithLifecycle()
    TrackPageEnterLeave(context, "schedule", "ScheduleViewController")
    val systemZone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(systemZone) }
    val snackbarHostState = remember { SnackbarHostState() }
    val onScheduleRoute = navController.currentBackStackEntry?.destination?.route?.let { it == "schedule" } ?: true

    var hasCalPerm by remember { mutableStateOf(hasCalendarPermissions(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasCalPerm = hasCalendarPermissions(context)
    }
    LaunchedEffect(Unit) {
        if (!hasCalPerm) {
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
        }
    }

    // ---- calendar state ----
    val calendarViewMode = remember { mutableStateOf(CalendarZoomMode.MONTH) }
    val selectedDate = remember { mutableStateOf(today) }
    val calendarMarkedDates = remember { mutableStateOf<Map<LocalDate, Boolean>>(emptyMap()) }
    val loadedMarkedMonths = remember { mutableStateMapOf<LocalDate, Boolean>() }
    val loadingMarkedMonths = remember { mutableStateMapOf<LocalDate, Boolean>() }
    val pendingMarkedMonths = remember { mutableStateMapOf<LocalDate, Map<LocalDate, Boolean>>() }
    val monthListScrolling = remember { mutableStateOf(false) }
    val yearListScrolling = remember { mutableStateOf(false) }
    val monthJumpTarget = remember { mutableStateOf<LocalDate?>(null) }
    val visibleMonthStart = remember { mutableStateOf(today.withDayOfMonth(1)) }
    val calendarEvents = remember { mutableStateOf<List<CalendarEvent>>(emptyList()) }
    val loadedForDate = remember { mutableStateOf<LocalDate?>(null) }
    val scheduleEventSheet = remember { mutableStateOf<ScheduleEventSheet?>(null) }
    val deletingEventId = remember { mutableStateOf<Long?>(null) }
    val pendingDetailFromFocus = remember { mutableStateOf<CalendarEvent?>(null) }
    val pendingFocusEventId = remember { mutableStateOf<Long?>(null) }
    val pendingFocusToken = remember { mutableIntStateOf(0) }

    // ---- add/edit form state ----
    val newTitle = remember { mutableStateOf("") }
    val newDesc = remember { mutableStateOf("") }
    val newAllDay = remember { mutableStateOf(false) }
    val newEventDate = remember { mutableStateOf(today) }
    val newStartHour = remember { mutableStateOf(12) }
    val newStartMinute = remember { mutableStateOf(0) }
    val newEndHour = remember { mutableStateOf(13) }
    val newEndMinute = remember { mutableStateOf(0) }
    val dateTimePickerTarget = remember { mutableStateOf(DateTimePickerTarget.START) }
    val dateTimeDraft = remember { mutableStateOf(today.atTime(12, 0)) }
    val showDateTimeWheelDialog = remember { mutableStateOf(false) }
    val newReminderEnabled = remember { mutableStateOf(false) }
    val newReminderDateTime = remember { mutableStateOf(today.atTime(12, 0)) }
    val newReminderLeadMinutes = remember { mutableStateOf<Int?>(null) }
    val newReminderMinutes = remember { mutableStateOf<Int?>(null) }
    val draftReminderDateTime = remember { mutableStateOf(today.atTime(12, 0)) }
    val draftReminderLeadMinutes = remember { mutableStateOf<Int?>(null) }
    val reminderPickerResetNonce = remember { mutableIntStateOf(0) }
    val showReminderPickerDialog = remember { mutableStateOf(false) }

    // ---- refresh state ----
    val refreshGeneration = remember { mutableIntStateOf(0) }
    val activeDayRefreshJob = remember { mutableStateOf<Job?>(null) }
    val activeMonthSyncJob = remember { mutableStateOf<Job?>(null) }
    val monthSyncDebounceJob = remember { mutableStateOf<Job?>(null) }
    val markedDatesDelayedRefreshJob = remember { mutableStateOf<Job?>(null) }
    val isCloudRefreshInProgress = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val scheduleUserSyncDidInitialWindow = remember { mutableStateOf(false) }
    val pendingMarksRefreshAfterCloud = remember { mutableStateOf(false) }

    val selectDateDebounced: (LocalDate) -> Unit = { date ->
        selectedDate.value = date
        monthSyncDebounceJob.value?.cancel()
        monthSyncDebounceJob.value = scope.launch {
            selectDateDebounced(
                date, context, systemZone, selectedDate, visibleMonthStart, scheduleUserSyncDidInitialWindow, scope,
                refreshGeneration, activeDayRefreshJob, activeMonthSyncJob, isCloudRefreshInProgress, isRefreshing,
                mailState, calendarEvents, loadedForDate, loadedMarkedMonths, loadingMarkedMonths, pendingMarkedMonths,
                calendarMarkedDates, hasCalPerm, monthListScrolling, yearListScrolling, markedDatesDelayedRefreshJob,
                onScheduleRoute, pendingMarksRefreshAfterCloud,
            )
            scheduleUserSyncDidInitialWindow.value = true
        }
    }
    val reloadSelectedDayEvents: () -> Unit = {
        scope.launch {
            reloadSelectedDayEvents(context, selectedDate.value, mailState, selectedDate, calendarEvents, loadedForDate)
        }
    }
    val onScheduleEventDeleted: (CalendarEvent) -> Unit = { template ->
        onScheduleEventDeleted(
            template, reloadSelectedDayEvents, context, deletingEventId, selectedDate, loadedMarkedMonths,
            loadingMarkedMonths, pendingMarkedMonths, visibleMonthStart, hasCalPerm, scope, monthListScrolling,
            yearListScrolling, calendarMarkedDates,
        )
    }

    // First load once permission is there: the selected day (and the initial cloud window).
    LaunchedEffect(hasCalPerm) {
        if (!hasCalPerm) return@LaunchedEffect
        viewModel.validateMailBindingsOnScheduleEntry()
        selectDateDebounced(selectedDate.value)
    }
    // Marks of the month on screen.
    LaunchedEffect(visibleMonthStart.value, hasCalPerm) {
        requestMarkedDatesForMonth(
            hasCalPerm, loadedMarkedMonths, loadingMarkedMonths, scope, context, pendingMarkedMonths,
            monthListScrolling, yearListScrolling, calendarMarkedDates, visibleMonthStart.value,
        )
    }
    // Marks held back while a list scrolled are applied when it stops.
    LaunchedEffect(monthListScrolling.value, yearListScrolling.value) {
        if (monthListScrolling.value || yearListScrolling.value) return@LaunchedEffect
        pendingMarkedMonths.toMap().forEach { (month, marks) ->
            applyMonthMarks(calendarMarkedDates, month, marks)
            loadedMarkedMonths[month] = true
            pendingMarkedMonths.remove(month)
        }
    }
    // Resume: refresh the selected day and the visible month.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, hasCalPerm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && hasCalPerm && scheduleUserSyncDidInitialWindow.value) {
                scope.launch {
                    scheduleScreenObsResume(
                        300L, selectedDate, visibleMonthStart, scheduleUserSyncDidInitialWindow, context, scope,
                        refreshGeneration, activeDayRefreshJob, activeMonthSyncJob, isCloudRefreshInProgress, isRefreshing,
                        mailState, calendarEvents, loadedForDate, loadedMarkedMonths, loadingMarkedMonths, pendingMarkedMonths,
                        calendarMarkedDates, hasCalPerm, monthListScrolling, yearListScrolling, markedDatesDelayedRefreshJob,
                        onScheduleRoute, pendingMarksRefreshAfterCloud,
                    )
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Changes of the device calendar (other apps, sync adapters) reload the day and the marks.
    DisposableEffect(hasCalPerm) {
        if (!hasCalPerm) return@DisposableEffect ScheduleScreenDisposableEmpty()
        val observer = CalendarChangeObserver(
            Handler(Looper.getMainLooper()), context, selectedDate, isCloudRefreshInProgress, pendingMarksRefreshAfterCloud,
            mailState, calendarEvents, loadedForDate, loadedMarkedMonths, loadingMarkedMonths, pendingMarkedMonths,
            visibleMonthStart, hasCalPerm, monthListScrolling, yearListScrolling, calendarMarkedDates, scope, Ref.ObjectRef<Job?>(),
        )
        runCatching {
            context.contentResolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, observer)
        }
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    DisposableEffect(Unit) {
        ScheduleJobsDisposable(activeDayRefreshJob, activeMonthSyncJob, monthSyncDebounceJob, markedDatesDelayedRefreshJob)
    }
    DisposableEffect(Unit) { ResetScheduleDialogsDisposable(showReminderPickerDialog, showDateTimeWheelDialog) }
    // Mail binding effects (authorization revoked) refresh the screen.
    LaunchedEffect(hasCalPerm) {
        viewModel.mailEffects.collect(
            ScheduleMailEffectCollector(
                onScheduleRoute, hasCalPerm, selectedDate, visibleMonthStart, scheduleUserSyncDidInitialWindow, context,
                scope, refreshGeneration, activeDayRefreshJob, activeMonthSyncJob, isCloudRefreshInProgress, isRefreshing,
                mailState, calendarEvents, loadedForDate, loadedMarkedMonths, loadingMarkedMonths, pendingMarkedMonths,
                calendarMarkedDates, monthListScrolling, yearListScrolling, markedDatesDelayedRefreshJob,
                pendingMarksRefreshAfterCloud,
            ),
        )
    }
    // Focus requests from the assistant's schedule cards.
    LaunchedEffect(Unit) {
        ScheduleFocusRequest.asFlow().collect(
            ScheduleFocusCollector(
                selectDateDebounced, reloadSelectedDayEvents, monthJumpTarget, calendarViewMode, pendingFocusEventId,
                selectedDate, pendingFocusToken,
            ),
        )
    }
    // The focused event opens its detail once the day's events hold it.
    LaunchedEffect(calendarEvents.value, pendingFocusToken.intValue) {
        val id = pendingFocusEventId.value ?: return@LaunchedEffect
        calendarEvents.value.firstOrNull { it.eventId == id }?.let {
            pendingDetailFromFocus.value = it
            pendingFocusEventId.value = null
        }
    }
    // Opening the edit sheet fills the form from the event.
    LaunchedEffect(scheduleEventSheet.value) {
        val edit = scheduleEventSheet.value as? ScheduleEventSheet.Edit ?: return@LaunchedEffect
        val ev = edit.event
        val zone = if (ev.allDay) ZoneOffset.UTC else systemZone
        val start = Instant.ofEpochMilli(ev.begin).atZone(zone).toLocalDateTime()
        val end = Instant.ofEpochMilli(ev.end).atZone(zone).toLocalDateTime()
        newTitle.value = ev.title
        newDesc.value = stripRennorioAppScheduleOriginMarker(ev.description).orEmpty()
        newAllDay.value = ev.allDay
        newEventDate.value = start.toLocalDate()
        newStartHour.value = start.hour
        newStartMinute.value = start.minute
        newEndHour.value = if (ev.allDay) 23 else end.hour
        newEndMinute.value = if (ev.allDay) 59 else end.minute
        newReminderEnabled.value = ev.reminderMinutes != null
        newReminderMinutes.value = ev.reminderMinutes
        val base = reminderBaseStartDateTime(newEventDate.value, ev.allDay, start.hour, start.minute)
        newReminderDateTime.value = base.minusMinutes((ev.reminderMinutes ?: 0).toLong())
        newReminderLeadMinutes.value = ev.reminderMinutes
    }
    // A reminder picked in the dialog becomes the minutes saved with the event.
    LaunchedEffect(newReminderDateTime.value, newReminderEnabled.value) {
        if (!newReminderEnabled.value) return@LaunchedEffect
        val base = reminderBaseStartDateTime(newEventDate.value, newAllDay.value, newStartHour.value, newStartMinute.value)
        newReminderMinutes.value = Duration.between(newReminderDateTime.value, base).toMinutes().coerceAtLeast(0).toInt()
    }

    val displayEvents = if (loadedForDate.value == selectedDate.value) calendarEvents.value else emptyList()
    val mail = mailState.value
    val addMailAccountToolbarIcon =
        if (mail.gmailBound || mail.outlookBound) R.drawable.add_mail_account_button2 else R.drawable.add_mail_account_button
    Scaffold(
        containerColor = PageBg,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            Column(Modifier.background(PageBg).statusBarsPadding()) {
                TopBarContent(navController, today, selectDateDebounced, calendarViewMode, selectedDate, addMailAccountToolbarIcon)
                ScheduleScreenHeaderRow(
                    today = today,
                    calendarViewMode = calendarViewMode,
                    visibleMonthStart = visibleMonthStart,
                    switchToMonthAtToday = {
                        monthJumpTarget.value = today.withDayOfMonth(1)
                        calendarViewMode.value = CalendarZoomMode.MONTH
                        if (selectedDate.value != today) selectDateDebounced(today)
                    },
                    context = context,
                    newTitle = newTitle,
                    newDesc = newDesc,
                    newAllDay = newAllDay,
                    selectedDate = selectedDate,
                    newEventDate = newEventDate,
                    newStartHour = newStartHour,
                    newStartMinute = newStartMinute,
                    newEndHour = newEndHour,
                    newEndMinute = newEndMinute,
                    newReminderEnabled = newReminderEnabled,
                    newReminderDateTime = newReminderDateTime,
                    newReminderLeadMinutes = newReminderLeadMinutes,
                    draftReminderDateTime = draftReminderDateTime,
                    draftReminderLeadMinutes = draftReminderLeadMinutes,
                    newReminderMinutes = newReminderMinutes,
                    scheduleEventSheet = scheduleEventSheet,
                )
            }
        },
        content = { padding -> ScheduleScreenInnerContent(
            today, selectDateDebounced, hasCalPerm, scope, context, calendarViewMode, selectedDate, calendarMarkedDates,
            loadedMarkedMonths, loadingMarkedMonths, pendingMarkedMonths, monthListScrolling, yearListScrolling,
            monthJumpTarget, visibleMonthStart, displayEvents, reloadSelectedDayEvents, onScheduleEventDeleted, mailState,
            scheduleEventSheet, deletingEventId, pendingDetailFromFocus, newTitle, newDesc, newAllDay, newEventDate,
            newStartHour, newStartMinute, dateTimePickerTarget, dateTimeDraft, showDateTimeWheelDialog, newEndHour,
            newEndMinute, newReminderEnabled, draftReminderDateTime, draftReminderLeadMinutes, reminderPickerResetNonce,
            showReminderPickerDialog, newReminderMinutes, newReminderDateTime, snackbarHostState, calendarEvents,
            loadedForDate, newReminderLeadMinutes,
        ).invoke(padding) },
    )
}
