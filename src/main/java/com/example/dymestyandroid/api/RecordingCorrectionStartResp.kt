/*
 * Holds the start reply for a run; runId and status default to empty strings and resultRevision
 * defaults to zero.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionStartResp(
    val runId: String = "",
    val status: String = "",
    val correctionMode: String? = null,
    val inputRevision: String? = null,
    val resultRevision: Int = 0,
    val createdAt: String? = null,
    val engine: String? = null,
    val analysisProtocol: String? = null,
    val proposalProtocol: String? = null
)
