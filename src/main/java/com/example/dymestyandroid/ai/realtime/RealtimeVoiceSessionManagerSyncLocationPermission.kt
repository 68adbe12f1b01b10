/*
 * Sends a device location snapshot for a voice session to the backend and returns the outcome as a
 * Result instead of throwing.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.assistant.location.LocationUpdateResp

internal suspend fun syncVoiceLocationPermissionRequest(
    rtcSessionId: String,
    contextId: String,
    snapshot: DeviceLocationPayload
): Result<ApiResponse<LocationUpdateResp>> {
    // runCatching turns any exception thrown by the request into Result.failure, so callers must
    // inspect the Result.
    return runCatching {
        // Only the session id, context id and snapshot are filled in, and the second and last
        // fields are passed as null.
        ApiProvider.service.updateVoiceSessionLocation(
            LocationUpdateReq(
                rtcSessionId,
                null,
                contextId,
                snapshot,
                null
            )
        )
    }
}
