/*
 * Queries the voice session location using the RTC session, request and context ids.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.LocationQueryReq
import com.example.dymestyandroid.assistant.location.LocationSnapshotData

/** 拉取语音会话位置（失败返回 [Result.failure]，不抛异常）。 */
internal suspend fun fetchVoiceLocation(
    rtcSessionId: String,
    requestId: String,
    contextId: String,
): Result<ApiResponse<LocationSnapshotData>> = runCatching {
    // The ids are passed by position, so their order must match LocationQueryReq's constructor;
    // the response is returned without any code check.
    ApiProvider.service.queryVoiceSessionLocation(
        LocationQueryReq(rtcSessionId, requestId, contextId),
    )
}
