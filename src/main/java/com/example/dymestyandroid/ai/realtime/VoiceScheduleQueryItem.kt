/*
 * Holds one schedule entry parsed from a query result, where any field may be null.
 */
package com.example.dymestyandroid.ai.realtime

data class VoiceScheduleQueryItem(
    val occurrenceId: String?,
    val logicalScheduleId: Long?,
    val title: String?,
    val content: String?,
    val startTime: String?,
    val endTime: String?,
    val timezone: String?,
    val sourceType: String?
)
