/*
 * Reasons a feedback attachment fails the on-device checks. The names match the server's reason
 * codes, since FeedbackAttachmentUploadException.LocalValidation reports error.name as its reason.
 */
package com.example.dymestyandroid.feedback

enum class FeedbackAttachmentValidationError {
    TOO_MANY,
    UNSUPPORTED_MEDIA,
    FILE_TOO_LARGE,
    TOTAL_TOO_LARGE,
}
