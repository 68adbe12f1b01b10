/*
 * Holds one file's name, MIME type, byte size and SHA-256 digest.
 */
package com.example.dymestyandroid.api

data class FeedbackAttachmentPrepareFile(
    val clientFileId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
)
