/*
 * Asks the backend for a presigned upload URL for one recording file and returns it. It posts a
 * JSON body with the file name, type voice, record time and source type over the shared OkHttp
 * client. Failures surface as UploadException: HTTP errors and non-200 body codes become
 * ServerError, and anything else becomes NetworkError.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.utils.FileUtils
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import timber.log.Timber

internal suspend fun requestPresignedUrlForTask(info: RecordingUploadTaskInfo, file: File): String {
    // A blank uploadFileName is replaced by a name built from the uid and the file.
    val fileName = info.uploadFileName.ifBlank { FileUtils.buildNewFileName(info.uid.toString(), file) }
    return try {
        Timber.tag("RecordingUploadManager").d("%s", "POST /v1/files/upload fileName=$fileName recordTime=${info.recordTime} source_type=${info.sourceType}")
        val json = JSONObject().apply {
            put("fileName", fileName)
            put("type", "voice")
            put("recordTime", info.recordTime)
            put("source_type", info.sourceType)
        }
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/v1/files/upload")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .build()

        // execute() blocks the calling thread, and use closes the response even when a check below
        // throws.
        ApiProvider.client.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                throw UploadException.ServerError(
                    code = resp.code,
                    message = bodyStr
                )
            }
            val obj = JSONObject(bodyStr)
            val code = obj.optInt("code", -1)
            // An HTTP 200 can still carry a failure, so the body's own code must also be 200; a
            // missing code reads as -1.
            if (code != 200) {
                val msg = obj.optString("message", "Unknown error")
                val requestId = obj.optString("requestId", "")
                throw UploadException.ServerError(code = code, message = msg, requestId = requestId)
            }
            val uploadUrl = obj.optString("data")
            if (uploadUrl.isNullOrBlank()) {
                throw UploadException.ServerError(code = -1, message = "Presigned URL is empty")
            }
            uploadUrl
        }
    } catch (ex: UploadException) {
        // ServerErrors raised inside use are rethrown unchanged; otherwise the next catch would
        // rewrap them as NetworkError, as it does with JSON parse errors.
        throw ex
    } catch (ex: Exception) {
        throw UploadException.NetworkError(ex as? IOException ?: IOException(ex.message, ex))
    }
}
