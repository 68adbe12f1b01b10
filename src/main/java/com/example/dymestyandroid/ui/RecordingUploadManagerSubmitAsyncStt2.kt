/*
 * Starts an asynchronous speech-to-text job for an already uploaded file and returns the operation
 * id the server reports.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.SttV2StartReq
import com.example.dymestyandroid.api.handle
import timber.log.Timber

private suspend fun submitAsyncStt(publicUrl: String, record: RecordingUploadTaskInfo): String {
    val ugc = record.userGroupCode.trim()
    // A blank group code falls back to "Default", so "  " becomes "Default" and " abc " becomes
    // "abc".
    val userGroupCode = if (ugc.isBlank()) "Default" else ugc
    // Omit the language when normalization yields nothing.
    val languageForBackend = normalizeLanguageCodeForBackend(record.language ?: "")
        .takeIf { it.isNotBlank() }

    val req = SttV2StartReq(
        fileUrl = publicUrl,
        recordTime = record.recordTime,
        userGroupCode = userGroupCode,
        language = languageForBackend,
        sourceType = record.sourceType
    )

    // The log also prints fields not set here, which carry SttV2StartReq's own defaults.
    Timber.tag("RecordingUploadManager").d(
        "%s",
        "POST /api/v2speech/v2/speech-to-text body: fileUrl=${req.fileUrl}, recordTime=${req.recordTime}, " +
            "emptyRecordingDetection=${req.emptyRecordingDetection}, userGroupCode=${req.userGroupCode}, " +
            "language=${req.language}, firmwareVersion=${req.firmwareVersion}, sourceType=${req.sourceType}"
    )

    val resp = ApiProvider.service.speechToTextV2Async(req).handle()
    // A non-200 code or missing data becomes an SttError with the server code and message, or a
    // fallback message.
    if (resp.code != 200 || resp.data == null) {
        throw UploadException.SttError(resp.code, resp.message ?: "Start async STT failed")
    }

    // Without a usable operationId, the public URL stands in as the id, so the check below fires
    // only when publicUrl is blank too.
    val operationId = resp.data.operationId?.trim().orEmpty().ifBlank { publicUrl }
    if (operationId.isBlank()) {
        throw UploadException.SttError(-1, "operationId is empty")
    }
    return operationId
}
