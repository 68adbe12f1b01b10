/*
 * Groups status strings into three checks using exact, case-sensitive matches, so an unknown
 * string makes all three return false.
 */
package com.example.dymestyandroid.api

object RecordingCorrectionStatus {
    const val QUEUED = "QUEUED"
    const val RUNNING = "RUNNING"
    const val CANCEL_REQUESTED = "CANCEL_REQUESTED"
    const val CANCELLED = "CANCELLED"
    const val FAILED = "FAILED"
    const val STALE = "STALE"
    const val COMPLETED = "COMPLETED"
    const val INCOMPLETE = "INCOMPLETE"

    /**
     * CANCEL_REQUESTED still counts as analyzing.
     */
    fun isAnalyzing(status: String) =
        status == QUEUED || status == RUNNING || status == CANCEL_REQUESTED

    fun isTerminalReviewable(status: String) =
        status == COMPLETED || status == INCOMPLETE

    /**
     * CANCELLED and STALE count as failures here, like FAILED.
     */
    fun isTerminalFailed(status: String) =
        status == FAILED || status == CANCELLED || status == STALE
}
