/*
 * Sends a location-cancel request for one voice session through the shared API service.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.LocationCancelReq
import com.example.dymestyandroid.assistant.location.LocationCancelResp

suspend fun cancelVoiceSessionLocation(
    rtcSessionId: String,
    requestId: String,
    contextId: String,
): Result<ApiResponse<LocationCancelResp>> {
    // Any exception thrown by the call, such as a network failure, becomes a failed Result instead
    // of reaching the caller.
    return runCatching {
        ApiProvider.service.cancelVoiceSessionLocation(
            LocationCancelReq(
                rtcSessionId,
                requestId,
                contextId,
            ),
        )
    }
}
