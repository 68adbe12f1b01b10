/*
 * Asks for a decision on one candidate, carrying versions and an idempotency key; custom patches
 * default to null.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionDecideReq(
    val runId: String,
    val candidateId: String,
    val candidateVersion: Int,
    val expectedResultRevision: Int,
    val action: String,
    val customPatches: List<RecordingCorrectionCustomPatch>? = null,
    val idempotencyKey: String,
)
