/*
 * Holds the parsed schedule items with their range and count metadata; the two flags are never
 * null, unlike the counts.
 */
package com.example.dymestyandroid.ai.realtime

data class VoiceScheduleQueryResult(
    val items: List<VoiceScheduleQueryItem>,
    val timezone: String?,
    val rangeLabel: String?,
    val startLocal: String?,
    val endLocalExclusive: String?,
    val returnedItemCount: Int?,
    val totalCount: Int?,
    val countComplete: Boolean,
    val hasMore: Boolean
)
