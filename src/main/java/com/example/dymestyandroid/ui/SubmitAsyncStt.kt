/*
 * Starts asynchronous speech-to-text for an uploaded file's public URL and returns the id used to
 * track the job.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.SttV2StartReq
import com.example.dymestyandroid.api.handle
import timber.log.Timber

internal suspend fun submitAsyncStt(publicUrl: String, info: RecordingUploadTaskInfo): String {
    // The group code is trimmed and falls back to Default when blank, and a null or blank
    // normalized language is sent as null.
    val req = SttV2StartReq(
        fileUrl = publicUrl,
        recordTime = info.recordTime,
        userGroupCode = info.userGroupCode.trim().ifBlank { "Default" },
        language = normalizeLanguageCodeForBackend(info.language ?: "").ifBlank { null },
        sourceType = info.sourceType
    )
    Timber.tag("RecordingUploadManager").d("%s", "POST /api/v2speech/v2/speech-to-text body: fileUrl=${req.fileUrl}, recordTime=${req.recordTime}, emptyRecordingDetection=${req.emptyRecordingDetection}, userGroupCode=${req.userGroupCode}, language=${req.language}, firmwareVersion=${req.firmwareVersion}, sourceType=${req.sourceType}")
    val response = handle(ApiProvider.service.speechToTextV2Async(req))
    // A non-200 code or missing data becomes SttError carrying the server's code.
    if (response.code != 200 || response.data == null) {
        throw UploadException.SttError(response.code, response.message ?: "Start async STT failed")
    }
    // Falls back to the public URL when the server returns no operationId
    return response.data.operationId?.trim().orEmpty().ifBlank { publicUrl }.ifBlank {
        // Reached only when operationId is blank and publicUrl is blank too.
        throw UploadException.SttError(-1, "operationId is empty")
    }
}
