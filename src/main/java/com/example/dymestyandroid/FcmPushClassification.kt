/*
 * Decides whether an FCM data map is a schedule-reminder push. Summary-ready pushes never are, a
 * non-blank schedule id always makes one, and otherwise the type field decides.
 */
package com.example.dymestyandroid

import com.example.dymestyandroid.navigation.resolveSummaryReadyTypeFromFcmData

/** True when the push should take the schedule-reminder notification / audio path. */
fun isScheduleReminderPush(data: Map<String, String>): Boolean {
    if (resolveSummaryReadyTypeFromFcmData(data) != null) return false
    val scheduleId =
        data["scheduleId"]?.trim()?.takeIf { it.isNotEmpty() }
            ?: data["schedule_id"]?.trim()?.takeIf { it.isNotEmpty() }
    if (scheduleId != null) return true
    // The first present type key wins, and when none is present the push is not a reminder.
    val type =
        data["type"]
            ?: data["messageType"]
            ?: data["message_type"]
            ?: return false
    return type.equals("SCHEDULE_REMINDER", ignoreCase = true)
}
