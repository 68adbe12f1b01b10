/*
 * Groups a run id, an expected result revision, candidate ids and an idempotency key, all
 * required.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionAcceptAllReq(
    val runId: String,
    val expectedResultRevision: Int,
    val candidateIds: List<String>,
    val idempotencyKey: String
)
