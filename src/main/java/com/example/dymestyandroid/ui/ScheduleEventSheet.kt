/*
 * Sheet mode: Add creates an event; Edit holds the event being changed.
 */
package com.example.dymestyandroid.ui

internal sealed class ScheduleEventSheet {
    data object Add : ScheduleEventSheet()
    data class Edit(val event: CalendarEvent) : ScheduleEventSheet()
}
