package com.example.dymestyandroid.ui

/**
 * Minutes from midnight as Float. heightMinutes clamps inverted ranges: start 600, end 540 gives
 * 0, not -60.
 */
internal data class TimedEventDayMinuteRange(
    val startMinFromMidnight: Float,
    val endMinFromMidnight: Float
) {
    /** Clamped duration (non-negative). */
    val heightMinutes: Float
        get() = (endMinFromMidnight - startMinFromMidnight).coerceAtLeast(0f)
}

/**
 * One timed event with the column it occupies and how many columns share its space.
 */
internal data class TimelineEventColumnLayout(
    val event: CalendarEvent,
    val range: TimedEventDayMinuteRange,
    val columnIndex: Int,
    val columnCount: Int
)
