/*
 * CalendarContract writers of the schedule screen and the voice schedule actions: the calendar
 * permission checks and the direct insert of a user event into a writable device calendar.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.calendar.requestCalendarAccountSyncForCalendarId
import com.example.dymestyandroid.schedule.cloud.appendRennorioAppScheduleOriginMarker
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import timber.log.Timber

private const val TAG = "ScheduleCalendarWriters"

/** Both READ_CALENDAR and WRITE_CALENDAR are granted. */
fun hasCalendarPermissions(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

/** Reading and writing every calendar row is allowed (the schedule cards need both). */
fun hasFullCalendarDataAccess(context: Context): Boolean = hasCalendarPermissions(context)

/**
 * Inserts a user event into [calendarId] and returns its id, or null when the insert fails.
 * Timed events use the device zone; all-day events span [dateIn] in UTC as the provider expects.
 * The description carries the app-origin marker so cloud sync pushes the row as an APP schedule.
 * A [reminderMinutesBefore] adds one alert; with none, Google calendars ([gmailBound]) get no alarm
 * unless [useDefaultIfNull] leaves the calendar's default reminders in place.
 */
fun insertEventDirect(
    context: Context,
    calendarId: Long,
    title: String,
    description: String,
    dateIn: LocalDate,
    allDay: Boolean,
    startHourIn: Int,
    startMinuteIn: Int,
    endHour: Int,
    endMinute: Int,
    reminderMinutesBefore: Int?,
    gmailBound: Boolean,
    useDefaultIfNull: Boolean = true,
): Long? {
    val zone = ZoneId.systemDefault()
    val (startMs, endMs) =
        if (allDay) {
            dateIn.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() to
                dateIn.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        } else {
            val s = dateIn.atTime(startHourIn, startMinuteIn).atZone(zone).toInstant().toEpochMilli()
            var e = dateIn.atTime(endHour, endMinute).atZone(zone).toInstant().toEpochMilli()
            // An end at or before the start ends the next day (e.g. 23:00 - 01:00).
            if (e <= s) e = dateIn.plusDays(1).atTime(endHour, endMinute).atZone(zone).toInstant().toEpochMilli()
            s to e
        }
    val values = ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, calendarId)
        put(CalendarContract.Events.TITLE, title)
        put(CalendarContract.Events.DESCRIPTION, appendRennorioAppScheduleOriginMarker(description))
        put(CalendarContract.Events.DTSTART, startMs)
        put(CalendarContract.Events.DTEND, endMs)
        put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
        put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else zone.id)
        put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
        when {
            reminderMinutesBefore != null -> put(CalendarContract.Events.HAS_ALARM, 1)
            gmailBound && !useDefaultIfNull -> put(CalendarContract.Events.HAS_ALARM, 0)
        }
    }
    return try {
        val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        val eventId = uri?.lastPathSegment?.toLongOrNull() ?: return null
        reminderMinutesBefore?.let { minutes ->
            context.contentResolver.insert(
                CalendarContract.Reminders.CONTENT_URI,
                ContentValues().apply {
                    put(CalendarContract.Reminders.EVENT_ID, eventId)
                    put(CalendarContract.Reminders.MINUTES, minutes.coerceAtLeast(0))
                    put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                },
            )
        }
        context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
        requestCalendarAccountSyncForCalendarId(context, calendarId)
        eventId
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "%s", "insertEventDirect failed calId=$calendarId")
        null
    }
}
