/*
 * Data class grouping an event's title, time span, all-day flag and calendar.
 */
package com.example.dymestyandroid.calendar

internal data class FingerprintSeed(
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val allDay: Boolean,
    val calendarId: Long,
)
