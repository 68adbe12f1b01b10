/*
 * Every field has a default, so an instance builds without arguments.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionCancelResp(
    val runId: String = "",
    val status: String = "",
    val retainPartialResult: Boolean = false,
    val taskVersion: Int = 0
)
