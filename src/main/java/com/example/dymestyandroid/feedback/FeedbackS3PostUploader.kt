/*
 * Sends one feedback attachment to storage with a pre-signed POST form: the form fields from
 * prepare go first, the file part last (the policy requires it). The bytes are read from the
 * content URI, or from fallbackLocalPath when the URI cannot be opened, and onProgress receives
 * the bytes of this file sent so far. A non-2xx answer throws an IOException.
 */
package com.example.dymestyandroid.feedback

import android.content.Context
import android.net.Uri
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.ui.ProgressRequestBody
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

object FeedbackS3PostUploader {

    private const val TAG = "FEEDBACK_ATTACH"

    suspend fun upload(
        context: Context,
        uploadUrl: String,
        fields: Map<String, String>,
        uri: Uri,
        fallbackLocalPath: String?,
        fileName: String,
        mimeType: String,
        sizeBytes: Long,
        clientFileId: String,
        uploadId: String,
        onProgress: (Long) -> Unit,
    ) = withContext(Dispatchers.IO) {
        val open: () -> InputStream = {
            runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
                ?: fallbackLocalPath?.let { File(it).takeIf { f -> f.isFile }?.inputStream() }
                ?: throw IOException("Cannot open attachment $clientFileId")
        }
        val fileBody = object : RequestBody() {
            override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()
            override fun contentLength(): Long = if (sizeBytes > 0L) sizeBytes else -1L
            override fun writeTo(sink: BufferedSink) {
                open().source().use { sink.writeAll(it) }
            }
        }
        val progressBody = ProgressRequestBody(
            delegate = fileBody,
            onProgress = { fraction -> onProgress((fraction * sizeBytes.coerceAtLeast(0L)).toLong()) },
        )
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (k, v) -> form.addFormDataPart(k, v) }
        form.addFormDataPart("file", fileName, progressBody)
        val request = Request.Builder().url(uploadUrl).post(form.build()).build()
        AlignDiag.i(TAG, "s3_upload_start clientFileId=$clientFileId uploadId=$uploadId bytes=$sizeBytes")
        ApiProvider.downloadClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IOException("S3 POST failed: HTTP ${resp.code}")
            }
        }
        onProgress(sizeBytes.coerceAtLeast(0L))
        AlignDiag.i(TAG, "s3_upload_ok clientFileId=$clientFileId uploadId=$uploadId")
    }
}
