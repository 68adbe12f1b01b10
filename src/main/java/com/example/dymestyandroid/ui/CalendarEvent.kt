/*
 * Holds a calendar event's times as epoch milliseconds and turns them into display strings in the
 * device's default time zone. All-day events take both strings from
 * allDayLocalDisplayTimes(begin), computed once per instance on first read. Timed events format
 * begin and end afresh as HH:mm on every read.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.calendar.ImportedScheduleSource
import java.time.Instant
import java.time.ZoneId

data class CalendarEvent(
    val eventId: Long,
    val calendarId: Long,
    val title: String,
    val description: String?,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    /** Источник импорта, если событие привязано к импорту. */
    val importedSource: ImportedScheduleSource? = null,
    val displayOrigin: ScheduleEventDisplayOrigin = ScheduleEventDisplayOrigin.LOCAL,
    val displayCloudProvider: ImportedScheduleSource? = null,
    val cloudSourceType: String? = null,
    val reminderMinutes: Int? = null
) {
    val hasBeenPulledFromCloud: Boolean get() = importedSource != null

    /**
     * NONE mode skips locking, so this cache assumes it is read from one thread only.
     */
    private val cachedAllDayTimes: Pair<String, String> by lazy(LazyThreadSafetyMode.NONE) {
        allDayLocalDisplayTimes(begin)
    }

    val formattedBegin: String
        get() = if (allDay) cachedAllDayTimes.first else msToLocalTime(begin)

    val formattedEnd: String
        get() = if (allDay) cachedAllDayTimes.second else msToLocalTime(end)

    private fun msToLocalTime(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
        // Zero-padded 24-hour form without seconds, so 9:05 becomes 09:05.
        return String.format("%02d:%02d", t.hour, t.minute)
    }
}
