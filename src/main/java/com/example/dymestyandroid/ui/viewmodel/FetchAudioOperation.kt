/*
 * Turns the audio-operation lookup into a nullable result, so any exception becomes null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.PresignGetResp
import com.example.dymestyandroid.api.handle

/** 查询音频异步操作结果，任何失败都返回 `null`。 */
internal suspend fun fetchAudioOperation(
    model: RecordHistoryViewModel,
    opId: String
): ApiResponse<PresignGetResp>? = runCatching {
    // Exceptions from both the service call and handle are caught here.
    handle(model.service.getAudioOperationId(opId))
}.getOrNull()
