/*
 * Requests a new token for the realtime voice session whose id is sid.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.RealtimeVoiceSessionIdReq
import com.example.dymestyandroid.api.RealtimeVoiceSessionTokenResp
import com.example.dymestyandroid.api.handle

private suspend fun refreshTokenResult(
    sid: String,
): Result<ApiResponse<RealtimeVoiceSessionTokenResp>> {
    // Any exception, whether from the call or from handle, comes back as a failed Result instead
    // of being thrown.
    return runCatching {
        ApiProvider.service.realtimeVoiceSessionRefreshToken(RealtimeVoiceSessionIdReq(sid)).handle()
    }
}
