/*
 * Holds one feedback attachment's id, content URI, name, type, size and Base64 SHA-256 digest,
 * with optional upload id and local path.
 */
package com.example.dymestyandroid.feedback

import android.net.Uri

data class FeedbackAttachmentFile(
    val clientFileId: String,
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256Base64: String,
    val uploadId: String? = null,
    val localPath: String? = null
)
