/*
 * Asks the backend for the location snapshot linked to one location request in a voice session.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.LocationQueryReq
import com.example.dymestyandroid.assistant.location.LocationSnapshotData

private suspend fun queryVoiceLocationResult(
    rtcSessionId: String,
    locationRequestId: String,
    requestContext: String,
): Result<ApiResponse<LocationSnapshotData>> {
    // Any exception from the call becomes a failed Result. Unlike the token refresh, the response
    // is returned without calling handle on it.
    return runCatching {
        ApiProvider.service.queryVoiceSessionLocation(
            LocationQueryReq(
                rtcSessionId,
                locationRequestId,
                requestContext,
            ),
        )
    }
}
