/*
 * Sends the user's decision on a location update to the chat service and returns the outcome as a
 * Result, so a thrown exception becomes a failure value rather than escaping to the caller.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.assistant.location.LocationUpdateResp

/** Submit location update user decision. */
internal suspend fun postLocationUpdateUpdateResult(
    sessionId: String,
    requestId: String,
    contextId: String,
    deviceLocation: DeviceLocationPayload,
    userDecision: String?,
): Result<ApiResponse<LocationUpdateResp>> {
    return runCatching {
        // requestId and contextId fill the locationRequestId and locationContextId fields; a null
        // userDecision is passed through unchanged.
        ApiProvider.service.updateChatLocation(
            LocationUpdateReq(
                sessionId = sessionId,
                locationRequestId = requestId,
                locationContextId = contextId,
                deviceLocation = deviceLocation,
                userDecision = userDecision,
            ),
        )
    }
}
