/*
 * Describes one correction finding: findingId is never null and defaults to an empty string, while
 * every other field is nullable with a null default.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionFinding(
    val findingId: String = "",
    val executionState: String? = null,
    val decision: String? = null,
    val reason: String? = null,
    val stopReason: String? = null,
    val addressIds: List<String>? = null,
    val unlocatedQuote: String? = null,
    val origin: String? = null,
    val semanticReviewStatus: String? = null,
)
