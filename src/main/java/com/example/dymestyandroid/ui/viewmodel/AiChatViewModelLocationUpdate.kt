/*
 * Sends the user's decision on a pending location request in a chat session to the server,
 * together with the device location, and returns the outcome as a Result.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.assistant.location.LocationUpdateResp

internal class AiChatViewModelLocationUpdate(
    private val sessionId: String,
    private val requestId: String,
    private val contextId: String,
    private val deviceLocation: DeviceLocationPayload,
    private val userDecision: String,
) {
    /**
     * runCatching turns any exception from the network call, coroutine cancellation included, into
     * a failed Result instead of throwing it to the caller.
     */
    suspend operator fun invoke(): Result<ApiResponse<LocationUpdateResp>> = runCatching {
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
