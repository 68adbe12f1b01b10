/*
 * Request body that carries nothing but a run id.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionRunIdReq(
    val runId: String,
)
