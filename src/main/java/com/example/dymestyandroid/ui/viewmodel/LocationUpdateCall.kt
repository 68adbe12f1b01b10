/*
 * Sends one location update for a chat session to the server through ApiProvider.service. The
 * request combines the session, request and context ids, the device location and the user's
 * decision. Any exception from building or sending the request is caught and returned as a failed
 * Result instead of being thrown.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.assistant.location.LocationUpdateResp

private class LocationUpdateCall(
        private val sessionId: String,
        private val requestId: String,
        private val contextId: String,
        private val deviceLocation: DeviceLocationPayload?,
        private val userDecision: String
    ) {
        suspend fun call(): Result<ApiResponse<LocationUpdateResp>> {
            return runCatching {
                val req = LocationUpdateReq(
                    sessionId = sessionId,
                    requestId = requestId,
                    contextId = contextId,
                    location = deviceLocation,
                    userDecision = userDecision
                )
                ApiProvider.service.updateChatLocation(
                    request = req
                )
            }
        }
    }
