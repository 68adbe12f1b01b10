/*
 * Uploads a recorded audio file as raw bytes for speech-to-text and returns the trimmed text. A
 * non-200 code or missing text becomes a failure carrying the server message or a fallback string.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * 读取录音文件后调用 STT；结束后删除该文件。
 */
internal suspend fun AiChatViewModel.transcribeAudioBody(file: File): Result<String> {
    return runCatching {
        val bytes = file.readBytes()
        val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        val res = repository.stt(body)
        if (res.code == 200 && res.data?.text != null) {
            res.data!!.text!!.trim()
        } else {
            throw IllegalStateException(
                res.message.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.stt_failed_retry),
            )
        }
    }.also {
        // Runs on success and failure alike, and any error from deleting is ignored.
        runCatching { file.delete() }
    }
}
