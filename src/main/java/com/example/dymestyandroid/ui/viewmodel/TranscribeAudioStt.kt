/*
 * Sends a recorded file's bytes to the repository's speech-to-text call and returns the trimmed
 * text or a failure, deleting the file whatever the outcome.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun transcribeAudioStt(file: File, model: AssistantChatViewModel): Result<String> {
    return try {
        val bytes = file.readBytes()
        val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        val res = model.repository.stt(body)
        // Success needs code 200 and non-null text; otherwise a non-blank server message, or the
        // localized fallback, becomes the error.
        if (res.code == 200 && res.data?.text != null) {
            Result.success(res.data!!.text!!.trim())
        } else {
            val msg = res.message?.takeIf { it.isNotBlank() } ?: model.appCtx.getString(R.string.stt_failed_retry)
            Result.failure(IllegalStateException(msg))
        }
    } catch (e: Throwable) {
        Result.failure(e)
    } finally {
        runCatching { file.delete() }
    }
}
