/*
 * Immutable value describing one calendar's identity, account type, primacy, level and ownership.
 */
package com.example.dymestyandroid.calendar

internal data class CalendarCandidate(
    val id: Long,
    val name: String,
    val accountType: String,
    val primary: Boolean,
    val level: Int,
    /** オーナー権限があるカレンダー */
    val isOwner: Boolean,
)
