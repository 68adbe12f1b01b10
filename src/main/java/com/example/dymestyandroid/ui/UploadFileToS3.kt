/*
 * Uploads a recording file with an HTTP PUT to a presigned URL, reporting progress and honouring
 * cancellation through the manager's task entry. Failures become upload exceptions: user
 * cancellation, server error or network error.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun uploadFileToS3(
    recordingId: Long,
    file: File,
    mime: String,
    presignedUrl: String
) {
    // A missing task entry is treated as a user cancel at the uploading stage.
    val entry = RecordingUploadManager.tasks[recordingId] ?: throw UploadException.UserCancelled(ProcessingStage.Uploading)

    val rawBody = file.asRequestBody(mime.toMediaTypeOrNull())
    val progressBody: RequestBody = ProgressRequestBody(
        delegate = rawBody,
        onProgress = { p -> RecordingUploadManager.reportUploadProgress(recordingId, p) },
        shouldCancel = { entry.cancelled.get() }
    )

    val request = Request.Builder()
        .url(presignedUrl)
        .put(progressBody)
        .addHeader("Content-Type", mime)
        .build()

    val call = ApiProvider.downloadClient.newCall(request)
    // The running call is stored on the entry while it executes, and finally clears it only if the
    // entry still holds this call.
    entry.activeCall.set(call)
    try {
        call.execute().use { resp ->
            resp.body?.string()
            // Any status outside 2xx becomes a server error that carries the HTTP code.
            if (!resp.isSuccessful) {
                throw UploadException.ServerError(
                    code = resp.code,
                    message = "S3 PUT failed: HTTP ${resp.code}"
                )
            }
        }
    } catch (io: IOException) {
        // A cancelled OkHttp call surfaces as an IOException
        if (entry.cancelled.get() || io.message?.contains("cancelled", true) == true || io.message?.contains("Canceled", true) == true) {
            throw UploadException.UserCancelled(ProcessingStage.Uploading)
        }
        // Any other I/O failure becomes a network error wrapping the cause.
        throw UploadException.NetworkError(io)
    } finally {
        entry.activeCall.compareAndSet(call, null)
    }
}
