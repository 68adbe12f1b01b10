/*
 * Response pairing an optional run id with a nullable in-window flag.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionWindowStateResp(
    val runId: String? = null,
    val inWindow: Boolean? = null,
)
