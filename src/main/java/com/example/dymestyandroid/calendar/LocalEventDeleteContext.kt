/*
 * Immutable value holding an event's calendar id, title, start, end, all-day flag and nullable
 * syncId.
 */
package com.example.dymestyandroid.calendar

internal data class LocalEventDeleteContext(
    val calendarId: Long,
    val title: String,
    val dtStart: Long,
    val dtEnd: Long,
    val allDay: Boolean,
    val syncId: String?,
)
