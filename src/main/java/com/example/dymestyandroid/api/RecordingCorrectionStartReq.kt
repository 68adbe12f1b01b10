/*
 * Carries the data to start a correction run, where only recordId and idempotencyKey have no
 * default.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionStartReq(
    val recordId: String,
    val idempotencyKey: String,
    val correctionMode: String? = null,
    val instructions: String? = null,
    val referenceMaterials: List<RecordingCorrectionReferenceMaterial> = emptyList(),
    val inWindow: Boolean? = null
)
