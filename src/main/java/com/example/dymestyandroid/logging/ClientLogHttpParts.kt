/*
 * Builds OkHttp request parts typed as UTF-8 plain text. A file becomes a multipart form part
 * named file that keeps the file's own name, and a string becomes a plain request body.
 */
package com.example.dymestyandroid.logging

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object ClientLogHttpParts {
    private val utf8PlainText = "text/plain; charset=UTF-8".toMediaType()

    fun utf8LogFilePart(file: File): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            "file",
            file.name,
            file.asRequestBody(utf8PlainText)
        )

    fun utf8Plain(text: String): RequestBody = text.toRequestBody(utf8PlainText)
}
