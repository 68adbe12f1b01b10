/*
 * Turns a picked content URI into a FeedbackAttachmentFile: reads its name, MIME type and size
 * from the content resolver, checks it against FeedbackAttachmentLimits together with the files
 * already attached, and hashes its bytes (SHA-256, Base64) for the prepare request. Failures come
 * back as a failed Result, local rule failures as FeedbackAttachmentUploadException.LocalValidation.
 */
package com.example.dymestyandroid.feedback

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FeedbackAttachmentResolver {

    suspend fun resolve(
        context: Context,
        uri: Uri,
        existing: List<FeedbackAttachmentFile>,
    ): Result<FeedbackAttachmentFile> = withContext(Dispatchers.IO) {
        runCatching {
            if (existing.size >= FeedbackAttachmentLimits.MAX_FILES) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.TOO_MANY,
                    "Too many attachments (max ${FeedbackAttachmentLimits.MAX_FILES})",
                )
            }
            val resolver = context.contentResolver
            var name: String? = null
            var size = -1L
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIdx >= 0 && !cursor.isNull(nameIdx)) name = cursor.getString(nameIdx)
                    val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
                }
            }
            val mimeType = resolver.getType(uri) ?: guessMime(name ?: uri.lastPathSegment)
            val maxBytes = FeedbackAttachmentLimits.maxBytesForMime(mimeType)
            if (mimeType == null || maxBytes <= 0L) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.UNSUPPORTED_MEDIA,
                    "Unsupported media: $mimeType",
                )
            }
            // Hashing reads the whole stream, which also gives the size when the provider has none.
            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            resolver.openInputStream(uri)?.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                    read += n
                    if (read > maxBytes) {
                        throw FeedbackAttachmentUploadException.LocalValidation(
                            FeedbackAttachmentValidationError.FILE_TOO_LARGE,
                            "File too large: $name",
                        )
                    }
                }
            } ?: throw java.io.FileNotFoundException("Cannot open $uri")
            if (size < 0L) size = read
            if (size <= 0L || size > maxBytes) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.FILE_TOO_LARGE,
                    "File too large: $name",
                )
            }
            if (existing.sumOf { it.sizeBytes.coerceAtLeast(0L) } + size > FeedbackAttachmentLimits.MAX_TOTAL_BYTES) {
                throw FeedbackAttachmentUploadException.LocalValidation(
                    FeedbackAttachmentValidationError.TOTAL_TOO_LARGE,
                    "Total attachments exceed 200 MiB",
                )
            }
            FeedbackAttachmentFile(
                clientFileId = FeedbackAttachmentUploader.newClientFileId(),
                uri = uri,
                fileName = name ?: uri.lastPathSegment ?: "attachment",
                mimeType = mimeType,
                sizeBytes = size,
                sha256Base64 = Base64.encodeToString(digest.digest(), Base64.NO_WRAP),
            )
        }
    }

    private fun guessMime(name: String?): String? {
        val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        if (ext.isEmpty()) return null
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }
}
