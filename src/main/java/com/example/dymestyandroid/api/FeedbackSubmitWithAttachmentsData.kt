/*
 * Holds a nullable feedbackId, an attachmentCount that defaults to zero, and nullable reason,
 * uploadId and retryable.
 */
package com.example.dymestyandroid.api

data class FeedbackSubmitWithAttachmentsData(
    val feedbackId: String? = null,
    val attachmentCount: Int = 0,
    val reason: String? = null,
    val uploadId: String? = null,
    val retryable: Boolean? = null,
)
