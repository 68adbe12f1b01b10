/*
 * Asks for a run's result, and resultRevision stays null unless a revision is given.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionResultReq(
    val runId: String,
    val resultRevision: Int? = null
)
