/*
 * Bundles optional markdown, a list of feedback items and string status labels; every field
 * defaults to null or empty.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.api.RecordingCorrectionFeedbackItem

data class AiCorrectV2FeedbackView(
    val markdown: String? = null,
    val items: List<RecordingCorrectionFeedbackItem> = emptyList(),
    val statusLabels: Map<String, String> = emptyMap(),
)
