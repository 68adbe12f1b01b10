/*
 * Holds one schedule item's identifiers, text, time range, timezone and source type, all nullable,
 * plus optional changes.
 */
package com.example.dymestyandroid.ai.realtime

data class ScheduleMutationItem(
    val logicalScheduleId: Long?,
    val occurrenceId: String?,
    val title: String?,
    val content: String?,
    val startTime: String?,
    val endTime: String?,
    val timezone: String?,
    val sourceType: String?,
    val changes: ScheduleMutationChanges? = null,
)
