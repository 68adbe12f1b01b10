/*
 * Immutable value holding a calendar id with start, end and all-day flag.
 */
package com.example.dymestyandroid.calendar

internal data class LocalEventWindow(
    val calendarId: Long,
    val dtStart: Long,
    val dtEnd: Long,
    val allDay: Boolean,
)
