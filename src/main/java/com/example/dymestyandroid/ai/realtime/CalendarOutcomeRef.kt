/*
 * Calendar workflow outcomes, each with a dotted string that toReceipt copies into the receipt's
 * outcomeRef.
 */
package com.example.dymestyandroid.ai.realtime

/**
 * Receipts store value rather than the enum name, so renaming an entry does not change receipts.
 */
enum class CalendarOutcomeRef(val value: String) {
    COMPLETED("calendar.completed"),
    PERMISSION_DENIED("calendar.permission_denied"),
    USER_CANCELLED("calendar.user_cancelled"),
    TARGET_UNAVAILABLE("calendar.target_unavailable"),
    REQUEST_INVALID("calendar.request_invalid"),
    SYSTEM_ERROR("calendar.system_error"),
    RESULT_UNCERTAIN("calendar.result_uncertain"),
    PARTIAL_SUCCESS("calendar.partial_success"),
}
