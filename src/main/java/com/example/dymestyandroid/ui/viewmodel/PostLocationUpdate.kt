/*
 * Sends a device-location update for an assistant chat turn by packing the session, request and
 * context ids, the optional location and the user's decision into one request and posting it
 * through the shared API service.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.assistant.location.LocationUpdateResp

/**
 * Exceptions thrown while getting the service, building the request or sending it become a failed
 * Result, so callers inspect the Result instead of catching.
 */
internal suspend fun AssistantChatViewModel.postLocationUpdate(
    sessionId: String,
    requestId: String,
    contextId: String,
    deviceLocation: DeviceLocationPayload?,
    userDecision: String
): Result<ApiResponse<LocationUpdateResp>> = runCatching {
        val service: Service = ApiProvider.service
        val req = LocationUpdateReq(
            sessionId = sessionId,
            requestId = requestId,
            contextId = contextId,
            deviceLocation = deviceLocation,
            userDecision = userDecision
        )
        service.updateChatLocation(req)
    }
