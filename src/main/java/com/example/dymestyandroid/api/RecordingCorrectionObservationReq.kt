/*
 * Names one observation within a run, and both identifiers are required.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionObservationReq(
    val runId: String,
    val observationId: String
)
