/*
 * Sealed set of attachment upload failures, one subclass per stage: local validation, prepare, S3
 * transfer and submit. Callers can match all of them exhaustively and read retryable to decide
 * whether to try again.
 */
package com.example.dymestyandroid.feedback

sealed class FeedbackAttachmentUploadException(
    message: String,
    val reason: String? = null,
    val uploadId: String? = null,
    val retryable: Boolean = false
) : Exception(message) {
    /**
     * reason is the validation error's enum name, and retryable stays false.
     */
    class LocalValidation(
        val error: FeedbackAttachmentValidationError,
        message: String
    ) : FeedbackAttachmentUploadException(message, reason = error.name)

    /**
     * This is the only stage that carries a numeric code.
     */
    class PrepareFailed(
        message: String,
        reason: String? = null,
        retryable: Boolean = false,
        val code: Int? = null
    ) : FeedbackAttachmentUploadException(message, reason = reason, retryable = retryable)

    /**
     * S3 transfer failures are always retryable and have no reason.
     */
    class S3Failed(
        message: String,
        uploadId: String? = null
    ) : FeedbackAttachmentUploadException(message, uploadId = uploadId, retryable = true)

    class SubmitFailed(
        message: String,
        reason: String? = null,
        uploadId: String? = null,
        retryable: Boolean = false
    ) : FeedbackAttachmentUploadException(message, reason = reason, uploadId = uploadId, retryable = retryable)
}
