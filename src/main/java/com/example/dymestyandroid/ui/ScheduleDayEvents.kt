/*
 * Device-calendar reads and writes of the schedule screen and its refresh: the events of one day
 * (instances merged by fingerprint, with their import/cloud origin), the marked days of a month,
 * the fingerprint delete and the editor update, and the cloud-first refresh that imports the bound
 * mail calendars, runs the user schedule cloud sync and then reloads the day and the marks.
 */
package com.example.dymestyandroid.ui

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.calendar.getBestWritableCalendarId
import com.example.dymestyandroid.calendar.importGoogleCalendarToLocal
import com.example.dymestyandroid.calendar.importOutlookCalendarToLocal
import com.example.dymestyandroid.calendar.importedScheduleSourceMap
import com.example.dymestyandroid.calendar.loadRennorioCustomAppUriByEventIds
import com.example.dymestyandroid.calendar.notifyCloudImportedEventEditedLocally
import com.example.dymestyandroid.calendar.replaceEventReminderForImport
import com.example.dymestyandroid.calendar.requestCalendarAccountSyncForCalendarId
import com.example.dymestyandroid.calendar.resolveImportedScheduleSourceForDisplay
import com.example.dymestyandroid.calendar.verifyCalendarWritable
import com.example.dymestyandroid.calendar.writableCalendarIdsForEventInsert
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.schedule.cloud.ScheduleDeleteOutcome
import com.example.dymestyandroid.schedule.cloud.androidEventIdToCloudSourceTypeMap
import com.example.dymestyandroid.schedule.cloud.appendRennorioAppScheduleOriginMarker
import com.example.dymestyandroid.schedule.cloud.hasRennorioAppScheduleOriginMarker
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.MailAccountUiState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

private const val TAG = "ScheduleScreen"

/** Same interval and normalized title: one event shown once. */
internal fun calendarEventFingerprint(event: CalendarEvent): CalendarEventFingerprintKey =
    CalendarEventFingerprintKey(event.begin, event.end, event.allDay, event.title.trim().lowercase())

/**
 * True when day falls between the first and last day the instance covers, both ends included. The
 * day loader uses it to drop rows that its widened query window brings in from the neighbouring
 * days.
 */
private fun instanceCoversDay(begin: Long, end: Long, allDay: Boolean, day: LocalDate, zone: ZoneId): Boolean {
    val (first, last) = instanceDays(begin, end, allDay, zone)
    return !day.isBefore(first) && !day.isAfter(last)
}

/** First and last calendar day an instance covers; all-day rows are read in UTC. */
private fun instanceDays(begin: Long, end: Long, allDay: Boolean, zone: ZoneId): Pair<LocalDate, LocalDate> {
    // All-day rows are stored as UTC midnights, so reading them in the device zone could shift
    // them onto the wrong day; timed rows are read in the device zone.
    val z = if (allDay) ZoneOffset.UTC else zone
    val first = Instant.ofEpochMilli(begin).atZone(z).toLocalDate()
    // End times are exclusive, so one millisecond is taken off. An all-day row for March 5 ends at
    // March 6 00:00 UTC, and end - 1 gives a last day of March 5, not March 6. maxOf keeps a
    // zero-length instance on its begin day.
    val last = Instant.ofEpochMilli(maxOf(begin, end - 1L)).atZone(z).toLocalDate()
    return first to maxOf(first, last)
}

/** Every instance on [date] as a [CalendarEvent], before duplicates are merged. */
internal fun loadInstancesForDayBeforeFingerprintMerge(context: Context, date: LocalDate): List<CalendarEvent> {
    // The device zone is used both for the query window and for placing timed rows on a day.
    val zone = ZoneId.systemDefault()
    // The window is widened by a day on each side so all-day rows (UTC) are not missed.
    val start = date.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // The window runs from the start of the previous day to the start of the day after date, which
    // is three local days in all.
    val end = date.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
    // The loop reads columns by position (0 to 6), so this order and the getLong/getInt indexes
    // below must change together.
    val projection = arrayOf(
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.CALENDAR_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.DESCRIPTION,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.ALL_DAY,
    )
    val out = ArrayList<CalendarEvent>()
    // Any failure, such as a missing calendar permission, is logged, and whatever rows were
    // collected up to that point are still returned.
    runCatching {
        // A null cursor adds nothing and gives an empty list.
        CalendarContract.Instances.query(context.contentResolver, projection, start, end)?.use { c ->
            while (c.moveToNext()) {
                val begin = c.getLong(4)
                val finish = c.getLong(5)
                val allDay = c.getInt(6) == 1
                // Rows from the widened window that don't touch date are skipped here, before any
                // CalendarEvent is built.
                if (!instanceCoversDay(begin, finish, allDay, date, zone)) continue
                out.add(
                    CalendarEvent(
                        eventId = c.getLong(0),
                        calendarId = c.getLong(1),
                        title = c.getString(2).orEmpty(),
                        description = c.getString(3),
                        begin = begin,
                        end = finish,
                        allDay = allDay,
                    ),
                )
            }
        }
    }.onFailure { Timber.tag(TAG).w(it, "%s", "load instances failed date=$date") }
    // All-day rows come first, then the rest in ascending begin time.
    return out.sortedWith(compareByDescending<CalendarEvent> { it.allDay }.thenBy { it.begin })
}

/**
 * Returns the smallest reminder offset because of the ascending sort. It returns null when the
 * event has no reminder or the query throws.
 */
private fun firstReminderMinutes(context: Context, eventId: Long): Int? =
    runCatching {
        context.contentResolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(CalendarContract.Reminders.MINUTES),
            "${CalendarContract.Reminders.EVENT_ID}=?",
            arrayOf(eventId.toString()),
            "${CalendarContract.Reminders.MINUTES} ASC",
        )?.use { c -> if (c.moveToFirst()) c.getInt(0) else null }
    }.getOrNull()

/** The events of [date] with their origin, one per fingerprint. */
internal suspend fun loadEventsForDay(
    context: Context,
    date: LocalDate,
    gmailBound: Boolean,
    outlookBound: Boolean,
): List<CalendarEvent> = withContext(Dispatchers.IO) {
    // This is a blocking provider query, run on the IO dispatcher set up by withContext above.
    val raw = loadInstancesForDayBeforeFingerprintMerge(context, date)
    // With no rows, the registry, URI and cloud-type lookups are skipped.
    if (raw.isEmpty()) return@withContext raw
    // Each lookup map is built once per call and then read per row.
    val registry = importedScheduleSourceMap(context)
    val uris = loadRennorioCustomAppUriByEventIds(context, raw.map { it.eventId })
    val cloudTypes = androidEventIdToCloudSourceTypeMap(context)
    // distinctBy keeps the first row of each fingerprint. sortedByDescending is stable, so among
    // rows that are equally preferred, the one earlier in the all-day/begin order survives.
    raw.map { ev ->
        val imported = resolveImportedScheduleSourceForDisplay(ev.eventId, registry, uris)
        val cloudType = cloudTypes[ev.eventId]
        // The provider badge depends on the account still being bound. A row of type "OUTLOOK"
        // with outlookBound false gets no provider, but it is still marked CLOUD below.
        val cloudProvider = when (cloudType) {
            "GOOGLE", "EMAIL" -> ImportedScheduleSource.GOOGLE.takeIf { gmailBound }
            "OUTLOOK" -> ImportedScheduleSource.OUTLOOK.takeIf { outlookBound }
            else -> null
        }
        // Any non-null cloud type makes the row CLOUD, whatever the provider. The reminder is read
        // with one extra provider query per row.
        ev.copy(
            importedSource = imported,
            displayOrigin = if (cloudType != null) ScheduleEventDisplayOrigin.CLOUD else ScheduleEventDisplayOrigin.LOCAL,
            displayCloudProvider = cloudProvider,
            cloudSourceType = cloudType,
            reminderMinutes = firstReminderMinutes(context, ev.eventId),
        )
    }
        // A cloud-mapped or imported row wins over a plain copy with the same fingerprint.
        .sortedByDescending { it.importedSource != null || it.displayOrigin == ScheduleEventDisplayOrigin.CLOUD }
        .distinctBy { calendarEventFingerprint(it) }
        .sortedWith(compareByDescending<CalendarEvent> { it.allDay }.thenBy { it.begin })
}

/** Loads the events of [date] and hands them to [onResult]. */
internal suspend fun reloadForDate(
    context: Context,
    date: LocalDate,
    gmailBound: Boolean,
    outlookBound: Boolean,
    onResult: (List<CalendarEvent>) -> Unit,
) {
    // The load runs on IO, and the result is delivered on the main thread, so onResult can write
    // Compose state. Main.immediate runs the callback at once when the caller is already on the
    // main thread.
    val list = loadEventsForDay(context, date, gmailBound, outlookBound)
    withContext(Dispatchers.Main.immediate) { onResult(list) }
}

/** Deletes every row of [date] with the fingerprint of [template] (locally and in the cloud). */
internal suspend fun deleteCalendarEventsMatchingFingerprintForDay(
    context: Context,
    date: LocalDate,
    template: CalendarEvent,
): ScheduleDeleteOutcome? {
    // The fingerprint is computed from the template, and every instance of date with an equal key
    // is removed along with it.
    val fp = calendarEventFingerprint(template)
    // The template's own id is included even if it didn't match on this day's reload. Non-positive
    // ids are dropped, and duplicates are removed because the template usually shows up among the
    // matches too.
    val ids = (listOf(template.eventId) +
        loadInstancesForDayBeforeFingerprintMerge(context, date).filter { calendarEventFingerprint(it) == fp }.map { it.eventId })
        .filter { it > 0L }
        .distinct()
    // With nothing to delete, null is returned and no cloud call is made.
    if (ids.isEmpty()) return null
    return ScheduleCloudSync.deleteLocalEventsWithCloud(context, ids, date, "ui-delete")
}

/**
 * Writes the editor's fields to the event. A row on a calendar that cannot be written is saved as a
 * new event on the best writable calendar instead. Returns the id of the row written, or null.
 */
internal suspend fun updateCalendarEvent(
    context: Context,
    eventId: Long,
    originalCalendarId: Long,
    title: String,
    description: String,
    dateToSend: LocalDate,
    isAllDay: Boolean,
    startHour: Int,
    startMinute: Int,
    endHour: Int,
    endMinute: Int,
    reminderDeltaMinutes: Int?,
    original: CalendarEvent,
    originalDateLocal: LocalDate,
): Long? {
    // The zone is used only on the in-place update path. The read-only path hands the raw hour and
    // minute values to insertEventDirect, which computes its own times.
    val zone = ZoneId.systemDefault()
    // The app-origin marker of the row survives the edit.
    val desc = if (hasRennorioAppScheduleOriginMarker(original.description)) appendRennorioAppScheduleOriginMarker(description) else description
    // On the read-only path the original row is left untouched. The caller gets back the id of the
    // new copy, which differs from eventId.
    if (!verifyCalendarWritable(context, originalCalendarId)) {
        val gmailBound = UserPrefs.isGmailBound(context)
        // When no writable calendar is found, nothing is written and null is returned.
        val target = writableCalendarIdsForEventInsert(context, originalCalendarId, gmailBound).firstOrNull() ?: return null
        Timber.tag(TAG).d("calendar %d read-only, saving edit of %d as a new row on %d", originalCalendarId, eventId, target)
        return insertEventDirect(
            context, target, title, desc, dateToSend, isAllDay,
            startHour, startMinute, endHour, endMinute, reminderDeltaMinutes, gmailBound,
        )
    }
    // Times are computed the same way as in insertEventDirect, so an edited row and an inserted
    // row place the same fields on the same instants. The two must stay in step.
    val (startMs, endMs) =
        if (isAllDay) {
            // An all-day March 5 becomes March 5 00:00 UTC to March 6 00:00 UTC, which
            // instanceDays reads back as March 5 only.
            dateToSend.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() to
                dateToSend.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        } else {
            val s = dateToSend.atTime(startHour, startMinute).atZone(zone).toInstant().toEpochMilli()
            var e = dateToSend.atTime(endHour, endMinute).atZone(zone).toInstant().toEpochMilli()
            // For example, 23:00 to 01:00 on March 5 is stored as March 5 23:00 to March 6 01:00.
            if (e <= s) e = dateToSend.plusDays(1).atTime(endHour, endMinute).atZone(zone).toInstant().toEpochMilli()
            s to e
        }
    // CALENDAR_ID is not written, so the row stays on its original calendar.
    val values = ContentValues().apply {
        put(CalendarContract.Events.TITLE, title)
        put(CalendarContract.Events.DESCRIPTION, desc)
        put(CalendarContract.Events.DTSTART, startMs)
        put(CalendarContract.Events.DTEND, endMs)
        put(CalendarContract.Events.ALL_DAY, if (isAllDay) 1 else 0)
        put(CalendarContract.Events.EVENT_TIMEZONE, if (isAllDay) "UTC" else zone.id)
        // Unlike the insert path, HAS_ALARM is always set here, and clearing the reminder sets it
        // to 0.
        put(CalendarContract.Events.HAS_ALARM, if (reminderDeltaMinutes != null) 1 else 0)
    }
    return try {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        // A count of zero means no row was changed. In that case null is returned before any
        // reminder, notification or sync work is done.
        if (context.contentResolver.update(uri, values, null, null) <= 0) return null
        // The reminder is replaced only after the event row itself was updated.
        replaceEventReminderForImport(context, eventId, reminderDeltaMinutes)
        notifyCloudImportedEventEditedLocally(context, eventId)
        // Both the Events and Instances URIs are notified, so observers of either reload.
        context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
        // Sync is requested for the calendar the row lives on, which is unchanged by this update.
        requestCalendarAccountSyncForCalendarId(context, originalCalendarId)
        Timber.tag(TAG).d("updated event %d (was on %s, now %s)", eventId, originalDateLocal, dateToSend)
        eventId
    } catch (e: Exception) {
        // Any exception from the provider or the follow-up calls is logged and turned into null.
        Timber.tag(TAG).e(e, "%s", "updateCalendarEvent failed eventId=$eventId")
        null
    }
}

// ---- month marks ----

/** Days of the month of [monthStart] that hold at least one event. */
internal fun loadMonthMarks(context: Context, monthStart: LocalDate): Map<LocalDate, Boolean> {
    val zone = ZoneId.systemDefault()
    val first = monthStart.withDayOfMonth(1)
    // This is the last day of the month; for February 2024 that is February 29.
    val last = first.plusMonths(1).minusDays(1)
    // The query window is padded by one day on each side, as in the day loader, so all-day UTC
    // rows near the edges are not missed.
    val start = first.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val end = last.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
    // Only true values are ever stored. A day without events has no key at all.
    val out = LinkedHashMap<LocalDate, Boolean>()
    runCatching {
        CalendarContract.Instances.query(
            context.contentResolver,
            arrayOf(CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY),
            start,
            end,
        )?.use { c ->
            while (c.moveToNext()) {
                // The bounds are declared with var so they can be clamped to the month below.
                var (d, to) = instanceDays(c.getLong(0), c.getLong(1), c.getInt(2) == 1, zone)
                // For example, an event from February 28 to March 2, loaded for March, marks only
                // March 1 and March 2.
                if (d.isBefore(first)) d = first
                if (to.isAfter(last)) to = last
                // Each covered day of the month gets a mark, so the loop runs at most once per day
                // of the month for each instance.
                while (!d.isAfter(to)) {
                    out[d] = true
                    d = d.plusDays(1)
                }
            }
        }
    }.onFailure { Timber.tag(TAG).w(it, "%s", "load month marks failed month=$first") }
    // On failure, the marks collected so far are returned.
    return out
}

/** Replaces the marks of one month in [calendarMarkedDates]. */
internal fun applyMonthMarks(
    calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
    monthStart: LocalDate,
    marks: Map<LocalDate, Boolean>,
) {
    val first = monthStart.withDayOfMonth(1)
    // Every existing mark of that month is dropped first, so a day that lost all its events
    // becomes unmarked. Marks of other months are kept.
    val kept = calendarMarkedDates.value.filterKeys { it.year != first.year || it.month != first.month }
    // The new marks all fall inside the month, so they never overwrite the kept entries.
    calendarMarkedDates.value = kept + marks
}

/** Loads the marks of one month once (unless already loaded or loading). */
internal fun requestMarkedDatesForMonth(
    hasCalendarPermission: Boolean,
    loaded: SnapshotStateMap<LocalDate, Boolean>,
    loading: SnapshotStateMap<LocalDate, Boolean>,
    scope: CoroutineScope,
    context: Context,
    pending: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    monthListScrolling: MutableState<Boolean>,
    yearListScrolling: MutableState<Boolean>,
    markedDatesState: MutableState<Map<LocalDate, Boolean>>,
    monthStart: LocalDate,
) {
    // Without calendar permission nothing is queued, and no flags change.
    if (!hasCalendarPermission) return
    // Months are keyed by their first day, so any date of the month hits the same entry.
    val month = monthStart.withDayOfMonth(1)
    // A repeat request while the month is loaded or still in flight is ignored, so repeated calls
    // don't start duplicate queries.
    if (loaded[month] == true || loading[month] == true) return
    // The flag is set before the launch, so a second call in the same frame already sees it.
    loading[month] = true
    scope.launch {
        try {
            val marks = withContext(Dispatchers.IO) { loadMonthMarks(context, month) }
            requestMarkedDatesApply(pending, month, marks, loaded, monthListScrolling, yearListScrolling, markedDatesState)
        } finally {
            // The loading flag is cleared even when the job fails or is cancelled, so a later
            // request can try again.
            requestMarkedDatesClearLoading(loading, month)
        }
    }
}

/** Reloads the marks of the visible month and of the selected day's month. */
internal fun requestMarkedDatesIncremental(
    loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    visibleMonthStart: MutableState<LocalDate>,
    selectedDate: MutableState<LocalDate>,
    hasCalPerm: Boolean,
    scope: CoroutineScope,
    context: Context,
    monthListScrolling: MutableState<Boolean>,
    yearListScrolling: MutableState<Boolean>,
    calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
) {
    // The set removes the duplicate when the visible month and the selected month are the same, so
    // only one request is made.
    for (month in setOf(visibleMonthStart.value.withDayOfMonth(1), selectedDate.value.withDayOfMonth(1))) {
        // Dropping the loaded flag forces a fresh query. A load that is still in flight still
        // blocks it through the loading flag.
        loadedMarkedMonths.remove(month)
        requestMarkedDatesForMonth(
            hasCalPerm, loadedMarkedMonths, loadingMarkedMonths, scope, context, pendingMarkedMonths,
            monthListScrolling, yearListScrolling, calendarMarkedDates, month,
        )
    }
}

// ---- refresh ----

/** Shows [pairs] for [date] if this refresh is still the newest and the day still selected. */
internal fun applyLoadedEvents(
    refreshGeneration: MutableIntState,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>,
    gen: Int,
    date: LocalDate,
    pairs: List<CalendarEvent>,
) {
    // A result from refresh 3 that arrives after refresh 4 has started is dropped, and so is one
    // for a day the user has already left.
    if (gen != refreshGeneration.intValue || date != selectedDate.value) return
    calendarEvents.value = pairs
    loadedForDate.value = date
}

/**
 * Cloud-first refresh of the schedule screen: an optional local snapshot of the day first, then
 * the bound mail calendars imported for the month, then the user schedule cloud sync of the window
 * (the month unless given). Returns the cloud push rejections.
 */
internal suspend fun refreshScheduleScreenFromCloudFirst(
    context: Context,
    date: LocalDate,
    monthStart: LocalDate,
    gmailBound: Boolean,
    outlookBound: Boolean,
    requestLocalSystemSync: Boolean,
    cloudAddIfMissingOnly: Boolean,
    emitLocalFirstSnapshot: Boolean,
    onDayLocalFirstReady: (List<CalendarEvent>) -> Unit,
    pullUserScheduleFromCloud: Boolean,
    useSyncApi: Boolean,
    syncWindowStartMs: Long?,
    syncWindowEndMs: Long?,
): List<String> {
    // The local snapshot is shown before any network import, so the day list fills in quickly.
    if (emitLocalFirstSnapshot) {
        val local = loadEventsForDay(context, date, gmailBound, outlookBound)
        withContext(Dispatchers.Main.immediate) { onDayLocalFirstReady(local) }
    }
    val month = monthStart.withDayOfMonth(1)
    // Together with month, this marks the first and last day of the month whose calendars are
    // imported.
    val rangeEnd = month.plusMonths(1).minusDays(1)
    // The imports run one after another on IO. A failure in one is logged and swallowed, so it
    // doesn't stop the other import or the cloud sync.
    withContext(Dispatchers.IO) {
        // Asks the device's calendar accounts to sync, so provider rows are fresh before the pull.
        if (requestLocalSystemSync) getBestWritableCalendarId(context)?.let { requestCalendarAccountSyncForCalendarId(context, it) }
        if (gmailBound) {
            runCatching { importGoogleCalendarToLocal(context, month, rangeEnd, cloudAddIfMissingOnly) }
                .onFailure { Timber.tag(TAG).w(it, "%s", "gmail import failed") }
        }
        // A full import first clears the stale rows of both sources; after a full Gmail import the
        // Outlook one only adds, so it keeps the Gmail rows just written.
        if (outlookBound) {
            runCatching { importOutlookCalendarToLocal(context, month, rangeEnd, cloudAddIfMissingOnly || gmailBound) }
                .onFailure { Timber.tag(TAG).w(it, "%s", "outlook import failed") }
        }
    }
    // Without a pull request or a token, the cloud sync is skipped and no rejections are returned.
    // The imports above have still run.
    if (!pullUserScheduleFromCloud || !TokenManager.hasToken()) return emptyList()
    // The month window is only the default. Each explicit bound overrides its own side
    // independently.
    val (monthFrom, monthTo) = ScheduleCloudSync.userScheduleSyncWindowForMonth(month, ZoneId.systemDefault())
    val rejected = withContext(Dispatchers.IO) {
        ScheduleCloudSync.onScheduleScreenCloudSync(
            context,
            useSyncApi,
            syncWindowStartMs ?: monthFrom,
            syncWindowEndMs ?: monthTo,
        )
    }
    return rejected
}

/**
 * Starts one schedule refresh (the previous one is cancelled): cloud first as [refreshConfig]
 * says, then the day list of [anchor] and the marks, and reports the cloud rejections.
 */
internal fun launchScheduleRefresh(
    scope: CoroutineScope,
    refreshGeneration: MutableIntState,
    activeDayRefreshJob: MutableState<Job?>,
    activeMonthSyncJob: MutableState<Job?>,
    isCloudRefreshInProgress: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    mailState: State<MailAccountUiState>,
    selectedDate: MutableState<LocalDate>,
    calendarEvents: MutableState<List<CalendarEvent>>,
    loadedForDate: MutableState<LocalDate?>,
    loadedMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    loadingMarkedMonths: SnapshotStateMap<LocalDate, Boolean>,
    pendingMarkedMonths: SnapshotStateMap<LocalDate, Map<LocalDate, Boolean>>,
    calendarMarkedDates: MutableState<Map<LocalDate, Boolean>>,
    visibleMonthStart: MutableState<LocalDate>,
    hasPermission: Boolean,
    monthListScrolling: MutableState<Boolean>,
    yearListScrolling: MutableState<Boolean>,
    markedDatesDelayedRefreshJob: MutableState<Job?>,
    onScheduleRoute: Boolean,
    pendingMarksRefreshAfterCloud: MutableState<Boolean>,
    reason: String,
    anchor: LocalDate,
    visibleMonth: LocalDate,
    refreshConfig: ScheduleRefreshConfig,
    onCloudSyncNonAcknowledged: (List<String>) -> Unit,
) {
    // When the screen is not shown or permission is missing, nothing happens and the generation
    // stays the same.
    if (!hasPermission || !onScheduleRoute) return
    // The generation is bumped before launching. The captured gen lets applyLoadedEvents drop
    // results from older refreshes.
    refreshGeneration.intValue = refreshGeneration.intValue + 1
    val gen = refreshGeneration.intValue
    // Earlier refresh work is cancelled. This function cancels the month sync job but never
    // assigns it.
    activeDayRefreshJob.value?.cancel()
    activeMonthSyncJob.value?.cancel()
    markedDatesDelayedRefreshJob.value?.cancel()
    Timber.tag(TAG).d("refresh reason=%s anchor=%s month=%s gen=%d", reason, anchor, visibleMonth, gen)
    // The job is stored so that the next refresh can cancel it.
    activeDayRefreshJob.value = scope.launch {
        isRefreshing.value = true
        isCloudRefreshInProgress.value = true
        // The runner's result holds the cloud rejections handed to the callback at the end.
        val rejected = try {
            ScheduleRefreshRejectedRunner(
                context = context,
                date = anchor,
                monthStart = visibleMonth,
                config = refreshConfig,
                mailState = mailState,
                gen = gen,
                refreshGeneration = refreshGeneration,
                selectedDate = selectedDate,
                calendarEvents = calendarEvents,
                loadedForDate = loadedForDate,
            ).run()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation by a newer refresh is rethrown, so the day reload, the mark requests
            // and the callback of this job are skipped.
            throw e
        } catch (e: Exception) {
            // Other failures count as no rejections, and the local reload below still runs.
            Timber.tag(TAG).w(e, "%s", "schedule refresh failed reason=$reason")
            emptyList()
        } finally {
            // This flag is cleared even when the job is cancelled or fails.
            isCloudRefreshInProgress.value = false
        }
        if (refreshConfig.updateDayList) {
            // The day is reloaded from the provider after the cloud work. applyLoadedEvents
            // ignores the result if a newer refresh or another day has taken over.
            val list = loadEventsForDay(context, anchor, mailState.value.gmailBound, mailState.value.outlookBound)
            applyLoadedEvents(refreshGeneration, selectedDate, calendarEvents, loadedForDate, gen, anchor, list)
        }
        // Clearing the cache makes every month load again when next requested. Only the visible
        // and selected months are requested right away.
        if (refreshConfig.clearMarkedCache) loadedMarkedMonths.clear()
        if (refreshConfig.refreshMarkedDates || pendingMarksRefreshAfterCloud.value) {
            // The pending flag is consumed here, so a deferred mark refresh runs only once.
            pendingMarksRefreshAfterCloud.value = false
            requestMarkedDatesIncremental(
                loadedMarkedMonths, loadingMarkedMonths, pendingMarkedMonths, visibleMonthStart, selectedDate,
                hasPermission, scope, context, monthListScrolling, yearListScrolling, calendarMarkedDates,
            )
        }
        // isRefreshing is cleared before the callback, and the callback gets an empty list when
        // nothing was rejected or the cloud step failed.
        isRefreshing.value = false
        onCloudSyncNonAcknowledged(rejected)
    }
}
