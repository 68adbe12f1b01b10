/*
 * Retry request naming the run, the expected task version and an idempotency key.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionRetryReq(
    val runId: String,
    val expectedTaskVersion: Int,
    val idempotencyKey: String,
    val inWindow: Boolean? = null,
)
