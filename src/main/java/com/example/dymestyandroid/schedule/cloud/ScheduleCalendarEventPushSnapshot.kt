package com.example.dymestyandroid.schedule.cloud

/**
 * Value snapshot of a calendar event to push; as a data class, two snapshots are equal only when
 * every field matches.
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
