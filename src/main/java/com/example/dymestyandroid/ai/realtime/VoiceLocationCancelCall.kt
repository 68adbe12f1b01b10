package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.LocationCancelReq
import com.example.dymestyandroid.assistant.location.LocationCancelResp
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any exception from the service call, other than cancellation, returns as a failed Result instead of propagating.
 */
internal suspend fun RealtimeVoiceSessionManager.requestVoiceLocationCancel(
    requestId: String,
    rtcSessionId: String,
    contextId: String
): Result<ApiResponse<LocationCancelResp>> = runCatching {
    val req = LocationCancelReq(rtcSessionId, requestId, contextId)
    ApiProvider.service.cancelVoiceSessionLocation(req)
}.onFailure { if (it is CancellationException) throw it }
