/*
 * Calls the realtime voice session refresh-token API for one session id and passes the response
 * through handle, all inside runCatching.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RealtimeVoiceSessionIdReq
import com.example.dymestyandroid.api.RealtimeVoiceSessionTokenResp
import com.example.dymestyandroid.api.handle

/** 刷新实时语音会话 token（失败返回 [Result.failure]，不抛异常）。 */
internal suspend fun fetchRefreshToken(sid: String): Result<ApiResponse<RealtimeVoiceSessionTokenResp>> = runCatching {
    // Whatever handle returns becomes the success value; an exception from handle or from the
    // service call becomes the failure.
    handle(
        ApiProvider.service.realtimeVoiceSessionRefreshToken(
            RealtimeVoiceSessionIdReq(sessionId = sid),
        ),
    )
}
