/*
 * Sorts schedule-creation errors into outcomes by their message text, then turns an outcome into a
 * receipt whose status comes from the outcome unless the caller gives one.
 */
package com.example.dymestyandroid.ai.realtime

internal fun CalendarOutcomeRef.toReceipt(
    status: String = when (this) {
        CalendarOutcomeRef.COMPLETED -> CalendarAckStatus.SUCCEEDED
        // Partial and uncertain outcomes map to UNKNOWN rather than FAILED.
        CalendarOutcomeRef.PARTIAL_SUCCESS,
        CalendarOutcomeRef.RESULT_UNCERTAIN -> CalendarAckStatus.UNKNOWN
        else -> CalendarAckStatus.FAILED
    },
): CalendarWorkflowReceipt = CalendarWorkflowReceipt(status = status, outcomeRef = value)

internal fun mapScheduleCreateFailure(error: Throwable?): CalendarOutcomeRef {
    // A null error or message becomes an empty string, which matches no branch, so the result is
    // SYSTEM_ERROR.
    val msg = error?.message?.lowercase() ?: ""
    // Order matters: a message containing both "permission" and "empty title" yields
    // PERMISSION_DENIED.
    return when {
        msg.contains("permission") -> CalendarOutcomeRef.PERMISSION_DENIED
        msg.contains("no writable calendar") -> CalendarOutcomeRef.TARGET_UNAVAILABLE
        msg.contains("empty title") -> CalendarOutcomeRef.REQUEST_INVALID
        else -> CalendarOutcomeRef.SYSTEM_ERROR
    }
}
