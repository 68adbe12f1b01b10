/*
 * Carries a run id, expected task version and idempotency key.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionCancelReq(
    val runId: String,
    val expectedTaskVersion: Int,
    val idempotencyKey: String
)
