/*
 * Wraps one observation for a run, and observation stays null when none is given.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionObservationResp(
    val runId: String = "",
    val analysisRevision: String? = null,
    val observation: RecordingCorrectionObservation? = null
)
