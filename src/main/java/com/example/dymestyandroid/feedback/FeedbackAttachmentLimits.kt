/*
 * Media kinds a feedback attachment may have and the largest size allowed for each. A MIME type
 * with no limit (0) is unsupported. Images, videos and audio come from the pickers; the log kind
 * is the client-log snapshot the form can append.
 */
package com.example.dymestyandroid.feedback

object FeedbackAttachmentLimits {
    const val MAX_FILES = 5
    const val MAX_TOTAL_BYTES = 200L * 1024 * 1024
    const val MAX_IMAGE_BYTES = 20L * 1024 * 1024
    const val MAX_VIDEO_BYTES = 100L * 1024 * 1024
    const val MAX_AUDIO_BYTES = 50L * 1024 * 1024
    const val MAX_LOG_BYTES = 50L * 1024 * 1024
    const val LOG_MIME_TYPE = "text/plain"

    private fun normalized(mimeType: String?): String =
        mimeType?.substringBefore(';')?.trim()?.lowercase().orEmpty()

    fun isImage(mimeType: String?): Boolean = normalized(mimeType).startsWith("image/")

    fun isVideo(mimeType: String?): Boolean = normalized(mimeType).startsWith("video/")

    fun isAudio(mimeType: String?): Boolean = normalized(mimeType).startsWith("audio/")

    fun isLog(mimeType: String?): Boolean = normalized(mimeType) == LOG_MIME_TYPE

    /** Largest allowed size for the type, or 0 when the type is not accepted. */
    fun maxBytesForMime(mimeType: String?): Long = when {
        isImage(mimeType) -> MAX_IMAGE_BYTES
        isVideo(mimeType) -> MAX_VIDEO_BYTES
        isAudio(mimeType) -> MAX_AUDIO_BYTES
        isLog(mimeType) -> MAX_LOG_BYTES
        else -> 0L
    }
}
