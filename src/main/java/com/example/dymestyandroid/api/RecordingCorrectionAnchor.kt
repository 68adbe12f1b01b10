/*
 * Holds optional span, gap and segment ids, the original text and a range.
 */
package com.example.dymestyandroid.api

/**
 * All five fields default to null, so any subset can be set.
 */
data class RecordingCorrectionAnchor(
    val spanId: String? = null,
    val gapId: String? = null,
    val originalText: String? = null,
    val segmentId: String? = null,
    val range: RecordingCorrectionRange? = null
)
