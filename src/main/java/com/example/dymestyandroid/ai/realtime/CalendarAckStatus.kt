/*
 * String constants that toReceipt uses as the status of a receipt.
 */
package com.example.dymestyandroid.ai.realtime

object CalendarAckStatus {
    const val SUCCEEDED = "SUCCEEDED"
    const val FAILED = "FAILED"
    const val UNKNOWN = "UNKNOWN"
}
