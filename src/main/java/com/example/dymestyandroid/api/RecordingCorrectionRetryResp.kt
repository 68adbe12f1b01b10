/*
 * Retry reply with run id, attempt, status and task version, each defaulted.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionRetryResp(
    val runId: String = "",
    val attempt: Int = 0,
    val status: String = "",
    val taskVersion: Int = 0,
)
