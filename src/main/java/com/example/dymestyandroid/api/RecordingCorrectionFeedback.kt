/*
 * Carries recording-correction feedback as optional markdown text, table headers, items, and
 * string maps for status labels and placeholders.
 */
package com.example.dymestyandroid.api

/**
 * Every field is nullable and defaults to null.
 */
data class RecordingCorrectionFeedback(
    val format: String? = null,
    val markdown: String? = null,
    val language: String? = null,
    val headers: List<String>? = null,
    val items: List<RecordingCorrectionFeedbackItem>? = null,
    val statusLabels: Map<String, String>? = null,
    val placeholders: Map<String, String>? = null,
)
