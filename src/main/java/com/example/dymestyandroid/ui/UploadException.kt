/*
 * A sealed set of upload failures, each with a numeric code and a message. Most cases build a
 * message from their own fields when the given one is blank. Only ServerError and SttError supply
 * a code, and the others keep the base default of -1. A when over UploadException can cover every
 * case without an else branch.
 */
package com.example.dymestyandroid.ui

import java.io.IOException

/**
 * Typed exception hierarchy for the upload pipeline.
 */
sealed class UploadException(
    open val code: Int = -1,
    message: String = "",
) : Exception(message) {

    /** Server returned an error response. */
    class ServerError(
        override val code: Int,
        val serverMessage: String = "",
        val requestId: String = "",
        message: String = "",
    ) : UploadException(code, message.ifBlank { "Server error: code=$code, msg=$serverMessage" }) {
        // Shows requestId, which the generated message leaves out, along with the code and the
        // server's message.
        override fun toString(): String = "ServerError(code=$code, msg=$serverMessage, requestId=$requestId)"
    }

    /** Network-layer IO error. */
    class NetworkError(
        override val cause: IOException? = null,
        message: String = ""
    ) : UploadException(message = message.ifBlank { cause?.message ?: "Network error" })

    /** STT server returned an error. */
    class SttError(
        override val code: Int,
        override val message: String = "",
    ) : UploadException(code, message)

    /** STT request timed out. */
    class SttTimeout(
        message: String = "",
    ) : UploadException(message = message)

    /** User cancelled the upload. */
    class UserCancelled(
        val stage: ProcessingStage = ProcessingStage.Idle,
        message: String = "",
    ) : UploadException(message = message.ifBlank { "Upload cancelled at $stage" })

    /** Local file failure. */
    class FileError(
        val filePath: String = "",
        message: String = "",
    ) : UploadException(message = message.ifBlank { "File error: $filePath" })
}
