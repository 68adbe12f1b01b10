/*
 * Holds a list of upload items, empty by default; reason, uploadId and retryable are nullable.
 */
package com.example.dymestyandroid.api

data class FeedbackAttachmentsPrepareData(
    val files: List<FeedbackAttachmentPrepareItem> = emptyList(),
    val reason: String? = null,
    val uploadId: String? = null,
    val retryable: Boolean? = null,
)
