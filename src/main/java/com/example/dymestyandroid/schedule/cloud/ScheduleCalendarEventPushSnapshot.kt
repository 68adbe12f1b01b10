/*
 * Reads one event from the Android calendar provider into an immutable snapshot, along with its
 * calendar's account and write metadata and its smallest reminder offset. It also adds, detects
 * and removes a description suffix that tags app-created events. Every Events query goes through
 * one helper that also asks for a dtstamp column and stops asking after the provider rejects it. A
 * process-wide volatile flag records that choice and is shared by the snapshot read and the
 * sync-id lookup. The snapshot read runs one event query, then one calendar query and one
 * reminders query. Small helpers turn a reminder offset into epoch millis and format millis as
 * ISO-8601 text.
 */
package com.example.dymestyandroid.schedule.cloud

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import com.example.dymestyandroid.calendar.calendarAccessLevelCanInsert
import com.example.dymestyandroid.calendar.visibleMailProviderCalendarIds
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import timber.log.Timber

/**
 * Flattened view of one Events row plus its calendar's metadata. Blank text columns are stored as
 * null, and calendarCanWrite is false when the calendar row cannot be read.
 */
data class ScheduleCalendarEventPushSnapshot(
    val title: String,
    val description: String?,
    val customAppUri: String?,
    val calendarId: Long?,
    val syncId: String?,
    val calendarAccountName: String?,
    val calendarAccountType: String?,
    val calendarDisplayName: String?,
    val calendarName: String?,
    val calendarCanWrite: Boolean,
    val eventTimezone: String?,
    val rRule: String?,
    val dtStartMillis: Long,
    val dtEndMillis: Long,
    val allDay: Boolean,
    val dtStampMillis: Long?,
    val reminderMinutesBeforeStart: Int?,
)

/** Marker suffix appended to [android.provider.CalendarContract.Events.DESCRIPTION] to tag app-originated rows. */
internal const val RENNORIO_APP_SCHEDULE_ORIGIN_MARKER: String = "\n[RennorioSchedule:APP_ORIGIN]"

/**
 * Raw column name with no CalendarContract constant, so providers may not expose it.
 */
private const val EVENT_COL_DTSTAMP = "dtstamp"

private const val TAG = "ScheduleCalPushRead"

/** Some providers reject the dtstamp column; once rejected it is skipped for the rest of the process. */
@Volatile
private var eventDtStampColumnSupported = true

/**
 * Queries with `dtstamp` appended to [baseProjection] while that column is supported. On an
 * [IllegalArgumentException] mentioning dtstamp, falls back permanently to [baseProjection] only.
 *
 * @param read receives the open [android.database.Cursor]; the cursor is closed afterwards.
 */
private fun <T> Context.queryEventsWithOptionalDtStamp(
    uri: Uri,
    baseProjection: Array<String>,
    selection: String?,
    selectionArgs: Array<String>?,
    read: Cursor.() -> T?,
): T? {
    // The flag starts true, and once it turns false every later call skips straight to the base
    // projection.
    if (eventDtStampColumnSupported) {
        try {
            // A null cursor returns null at once; only an exception triggers the retry without
            // dtstamp.
            val cursor = contentResolver.query(uri, baseProjection + EVENT_COL_DTSTAMP, selection, selectionArgs, null)
                ?: return null
            return cursor.use { c -> read(c) }
        } catch (e: IllegalArgumentException) {
            // Only exceptions whose message names dtstamp flip the flag and fall through to the
            // plain query. Any other IllegalArgumentException is rethrown to the caller.
            if (e.message?.contains(EVENT_COL_DTSTAMP, ignoreCase = true) == true) {
                eventDtStampColumnSupported = false
                Timber.tag(TAG).w(
                    e,
                    "%s",
                    "日历 Provider 不支持列 $EVENT_COL_DTSTAMP，后续查询去掉该列",
                )
            } else {
                throw e
            }
        }
    }
    // The read block sees no dtstamp column here, so callers must treat a missing index as an
    // absent stamp.
    return contentResolver.query(uri, baseProjection, selection, selectionArgs, null)?.use { read(it) }
}

/** True when the description ends with [RENNORIO_APP_SCHEDULE_ORIGIN_MARKER]. */
fun hasRennorioAppScheduleOriginMarker(raw: String?): Boolean =
    raw?.endsWith(RENNORIO_APP_SCHEDULE_ORIGIN_MARKER) == true

/**
 * Adding the marker twice has no further effect. For example, "Meet  " becomes "Meet" followed by
 * the marker. A description that already ends with the marker, even with trailing whitespace after
 * it, is returned unchanged, including that whitespace.
 */
fun appendRennorioAppScheduleOriginMarker(description: String): String {
    val trimmed = description.trimEnd()
    return if (trimmed.endsWith(RENNORIO_APP_SCHEDULE_ORIGIN_MARKER)) description
    else trimmed + RENNORIO_APP_SCHEDULE_ORIGIN_MARKER
}

/**
 * Only an exact trailing marker is removed. Leftover trailing whitespace is trimmed, and a result
 * that is empty or blank becomes null, so a description holding only the marker yields null.
 */
fun stripRennorioAppScheduleOriginMarker(raw: String?): String? {
    if (raw == null) return null
    val stripped = raw.removeSuffix(RENNORIO_APP_SCHEDULE_ORIGIN_MARKER).trimEnd()
    return stripped.ifBlank { null }
}

fun ScheduleCalendarEventPushSnapshot.isRennorioAppOriginatedCalendarRow(): Boolean =
    hasRennorioAppScheduleOriginMarker(description)

/**
 * Any exception from the queries is logged with the event id and turned into a null result, so
 * callers cannot tell a missing row from a failure.
 */
@SuppressLint("MissingPermission")
fun Context.readCalendarEventPushSnapshot(eventId: Long): ScheduleCalendarEventPushSnapshot? =
    runCatching {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val projection = arrayOf(
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events._SYNC_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.CUSTOM_APP_URI,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
        )
        // The block runs with the cursor as its receiver and passes it on as the row to parse.
        queryEventsWithOptionalDtStamp(uri, projection, null, null) {
            readPushSnapshotRow(eventId, this)
        }
    }
        .onFailure { Timber.tag(TAG).w(it, "%s", "readCalendarEventPushSnapshot failed eventId=$eventId") }
        .getOrNull()

/**
 * Column indexes are checked because a provider may omit columns. A missing title column gives an
 * empty title, while other missing text columns give null.
 */
private fun Context.readPushSnapshotRow(eventId: Long, c: Cursor): ScheduleCalendarEventPushSnapshot? {
        if (!c.moveToFirst()) return null
        val titleIx = c.getColumnIndex(CalendarContract.Events.TITLE)
        val descIx = c.getColumnIndex(CalendarContract.Events.DESCRIPTION)
        val customAppUriIx = c.getColumnIndex(CalendarContract.Events.CUSTOM_APP_URI)
        val calIx = c.getColumnIndex(CalendarContract.Events.CALENDAR_ID)
        val syncIx = c.getColumnIndex(CalendarContract.Events._SYNC_ID)
        val startIx = c.getColumnIndex(CalendarContract.Events.DTSTART)
        val endIx = c.getColumnIndex(CalendarContract.Events.DTEND)
        val allDayIx = c.getColumnIndex(CalendarContract.Events.ALL_DAY)
        val dtStampIx = c.getColumnIndex(EVENT_COL_DTSTAMP)
        val tzIx = c.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)
        val rruleIx = c.getColumnIndex(CalendarContract.Events.RRULE)
        val title = if (titleIx >= 0) c.getString(titleIx).orEmpty() else ""
        val description = if (descIx >= 0) c.getString(descIx) else null
        val customAppUri =
            if (customAppUriIx >= 0) c.getString(customAppUriIx)?.trim()?.takeIf { it.isNotEmpty() } else null
        val calendarId = if (calIx >= 0) c.getLong(calIx) else null
        val remoteUid = if (syncIx >= 0) c.getString(syncIx)?.trim()?.takeIf { it.isNotEmpty() } else null
        val eventTimezone = if (tzIx >= 0) c.getString(tzIx)?.trim()?.takeIf { it.isNotEmpty() } else null
        val rrule = if (rruleIx >= 0) c.getString(rruleIx)?.trim()?.takeIf { it.isNotEmpty() } else null
        // The calendar metadata is queried before the DTSTART check, so a row without a start
        // column still costs one calendar query before it returns null.
        val meta = calendarId?.let { readCalendarMeta(it) }
        if (startIx < 0) return null
        val startMs = c.getLong(startIx)
        // Without a DTEND column the event is treated as zero-length, ending at its start.
        val endMs = if (endIx >= 0) c.getLong(endIx) else startMs
        // Only an ALL_DAY value of exactly 1 counts as all-day.
        val allDay = allDayIx >= 0 && c.getInt(allDayIx) == 1
        // The stamp is null both when the column was dropped by the fallback and when the row
        // stores SQL NULL.
        val dtStampMs = if (dtStampIx >= 0 && !c.isNull(dtStampIx)) c.getLong(dtStampIx) else null
        val reminderMinutes = readFirstReminderMinutesBefore(eventId)
        return ScheduleCalendarEventPushSnapshot(
            title = title,
            description = description,
            customAppUri = customAppUri,
            calendarId = calendarId,
            syncId = remoteUid,
            calendarAccountName = meta?.accountName,
            calendarAccountType = meta?.accountType,
            calendarDisplayName = meta?.displayName,
            calendarName = meta?.name,
            calendarCanWrite = meta?.canWrite ?: false,
            eventTimezone = eventTimezone,
            rRule = rrule,
            dtStartMillis = startMs,
            dtEndMillis = endMs,
            allDay = allDay,
            dtStampMillis = dtStampMs,
            reminderMinutesBeforeStart = reminderMinutes,
        )
}

/**
 * Because MINUTES is sorted ascending, the first row is the smallest offset. Reminders of 30 and
 * 10 minutes give 10. No reminders, or any query error, gives null.
 */
private fun Context.readFirstReminderMinutesBefore(eventId: Long): Int? =
    runCatching {
        contentResolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(CalendarContract.Reminders.MINUTES),
            "${CalendarContract.Reminders.EVENT_ID}=?",
            arrayOf(eventId.toString()),
            "${CalendarContract.Reminders.MINUTES} ASC",
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            val m = c.getColumnIndex(CalendarContract.Reminders.MINUTES)
            if (m < 0) null else c.getInt(m)
        }
    }.getOrNull()

/** Finds a non-deleted Events row with this _sync_id in one of the visible mail-provider calendars. */
@SuppressLint("MissingPermission")
fun Context.findProviderEventBySyncId(syncId: String): MailProviderEventRow? {
    // The sync id is trimmed and must not be blank, since a blank id would match unrelated rows.
    val trimmedSyncId = syncId.trim()
    if (trimmedSyncId.isEmpty()) return null
    val calendarIds = visibleMailProviderCalendarIds(this)
    if (calendarIds.isEmpty()) return null
    val projection = arrayOf(CalendarContract.Events._ID)
    // Calendars are searched one at a time in the order visibleMailProviderCalendarIds returns
    // them, and the first non-deleted match wins.
    for (calId in calendarIds) {
        val args = arrayOf(calId.toString(), trimmedSyncId)
        val row = queryEventsWithOptionalDtStamp(
            CalendarContract.Events.CONTENT_URI,
            projection,
            "${CalendarContract.Events.CALENDAR_ID}=? AND " +
                "${CalendarContract.Events._SYNC_ID}=? AND " +
                "${CalendarContract.Events.DELETED}=0",
            args,
        ) {
            // Non-positive row ids are treated as no match so that callers never get an unusable
            // event id.
            if (!moveToFirst()) return@queryEventsWithOptionalDtStamp null
            val idIx = getColumnIndexOrThrow(CalendarContract.Events._ID)
            val stampIx = getColumnIndex(EVENT_COL_DTSTAMP)
            val rowId = getLong(idIx)
            if (rowId <= 0L) return@queryEventsWithOptionalDtStamp null
            MailProviderEventRow(
                eventId = rowId,
                dtStampMillis = if (stampIx >= 0 && !isNull(stampIx)) getLong(stampIx) else null,
            )
        }
        // Later calendars are queried only while earlier ones found nothing.
        if (row != null) return row
    }
    return null
}

/**
 * Reads the account, names and write ability of one calendar row. Errors and a missing row both
 * give null.
 */
private fun Context.readCalendarMeta(calendarId: Long): ScheduleCalendarMeta? =
    runCatching {
        val projection = arrayOf(
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.SYNC_EVENTS,
        )
        contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars._ID}=?",
            arrayOf(calendarId.toString()),
            null,
        )?.use { c ->
            if (!c.moveToFirst()) return@use null
            val an = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
            val at = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)
            val dn = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
            val nm = c.getColumnIndex(CalendarContract.Calendars.NAME)
            val accessIx = c.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
            val syncEventsIx = c.getColumnIndex(CalendarContract.Calendars.SYNC_EVENTS)
            // A missing access-level column defaults to CAL_ACCESS_NONE, and a missing SYNC_EVENTS
            // column counts as enabled.
            val accessLevel = if (accessIx >= 0) c.getInt(accessIx) else CalendarContract.Calendars.CAL_ACCESS_NONE
            val syncEventsFlag = if (syncEventsIx >= 0) c.getInt(syncEventsIx) else 1
            val rawWritable = calendarAccessLevelCanInsert(accessLevel)
            // This expression always equals rawWritable, so the SYNC_EVENTS flag does not affect
            // canWrite. Only the access level accepted by calendarAccessLevelCanInsert decides it.
            val canWrite = rawWritable && (syncEventsFlag == 1 || rawWritable)
            ScheduleCalendarMeta(
                accountName = if (an >= 0) c.getString(an) else null,
                accountType = if (at >= 0) c.getString(at) else null,
                displayName = if (dn >= 0) c.getString(dn) else null,
                name = if (nm >= 0) c.getString(nm) else null,
                canWrite = canWrite,
            )
        }
    }.getOrNull()

/** Epoch millis of the reminder before the event start, or null when there is no reminder offset. */
fun reminderInstantMillis(eventStartMillis: Long, reminderMinutesBeforeStart: Int?): Long? =
    reminderMinutesBeforeStart?.let { eventStartMillis - it * 60_000L }

/** ISO-8601 offset date-time string in the system default zone. */
fun isoOffsetDateTime(millis: Long): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()),
    )
