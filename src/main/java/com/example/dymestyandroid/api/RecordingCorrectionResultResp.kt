/*
 * Result of a correction run: its revisions, publish status, source and corrected transcripts,
 * segments, partial flag and update ids, with every field defaulted when absent.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionResultResp(
    val runId: String = "",
    val resultRevision: Int = 0,
    val publishStatus: String? = null,
    val visibleRevision: String? = null,
    val sourceTranscript: String? = null,
    val transcript: String? = null,
    val inputRevision: String? = null,
    val segments: List<Segment>? = null,
    val partial: Boolean = false,
    val transcriptUpdateId: Long? = null,
    val segmentsUpdateId: Long? = null,
)
