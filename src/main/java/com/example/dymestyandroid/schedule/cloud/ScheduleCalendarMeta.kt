package com.example.dymestyandroid.schedule.cloud

/**
 * Calendars row fields: account metadata and writability.
 */
internal data class ScheduleCalendarMeta(
    val accountName: String?,
    val accountType: String?,
    val displayName: String?,
    val name: String?,
    val canWrite: Boolean,
)
