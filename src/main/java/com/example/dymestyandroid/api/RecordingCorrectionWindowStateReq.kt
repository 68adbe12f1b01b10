/*
 * Pairs a run id with its required inWindow flag.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionWindowStateReq(
    val runId: String,
    val inWindow: Boolean
)
