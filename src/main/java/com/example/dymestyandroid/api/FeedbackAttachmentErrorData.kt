/*
 * Error details for a feedback attachment upload; every field may be null.
 */
package com.example.dymestyandroid.api

data class FeedbackAttachmentErrorData(
    val reason: String? = null,
    val uploadId: String? = null,
    val retryable: Boolean? = null
)
