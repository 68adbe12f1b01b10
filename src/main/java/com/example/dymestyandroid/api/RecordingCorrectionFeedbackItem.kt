/*
 * Holds one correction feedback entry; every field defaults to null, so callers may supply any
 * subset.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionFeedbackItem(
    val findingId: String? = null,
    val suspicious: String? = null,
    val originalText: String? = null,
    val candidates: List<String>? = null,
    val defaultCandidate: String? = null,
    val status: String? = null,
    val statusLabel: String? = null,
    val reason: String? = null,
)
