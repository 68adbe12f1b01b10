/*
 * Holds the optional edits for one schedule item: a null field means no change, and clearLocation
 * or clearNotes asks for that field to be emptied.
 */
package com.example.dymestyandroid.ai.realtime

data class ScheduleMutationChanges(
    val title: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val timezone: String? = null,
    val location: String? = null,
    val notes: String? = null,
    val reminderEnabled: Boolean? = null,
    val reminderMinutesBefore: Int? = null,
    val reminderTime: String? = null,
    val clearLocation: Boolean = false,
    val clearNotes: Boolean = false,
)
