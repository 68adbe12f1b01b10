/*
 * Data class pairing an event id with its calendar id.
 */
package com.example.dymestyandroid.calendar

internal data class LocalDuplicateMatch(
    val eventId: Long,
    val calendarId: Long,
)
