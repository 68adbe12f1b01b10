/*
 * Revert request naming the run, a candidate, the expected result revision and an idempotency key.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionRevertReq(
    val runId: String,
    val candidateId: String,
    val expectedResultRevision: Int,
    val idempotencyKey: String,
)
