/*
 * Sends the device location and an optional user decision for a voice session to the server,
 * wrapping the response or any thrown error in a Result.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationUpdateReq
import com.example.dymestyandroid.assistant.location.LocationUpdateResp

internal suspend fun updateVoiceLocation(
  rtcSessionId: String,
  requestId: String,
  contextId: String,
  deviceLocation: DeviceLocationPayload,
  userDecision: String?
): Result<ApiResponse<LocationUpdateResp>> = runCatching {
  // Arguments are passed by position, so their order must match the LocationUpdateReq constructor.
  ApiProvider.service.updateVoiceSessionLocation(
    LocationUpdateReq(
      rtcSessionId,
      requestId,
      contextId,
      deviceLocation,
      userDecision
    )
  )
}
