/*
 * Pairs a CalendarAckStatus string with an optional outcome reference string.
 */
package com.example.dymestyandroid.ai.realtime

data class CalendarWorkflowReceipt(
    val status: String,
    val outcomeRef: String?,
)
