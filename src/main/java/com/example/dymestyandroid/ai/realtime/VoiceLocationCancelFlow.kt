/*
 * Logs a location-cancel request, sends it on the IO dispatcher, logs success or failure, then
 * clears pending voice location.
 */
package com.example.dymestyandroid.ai.realtime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RealtimeVoiceSessionManager.logAndCancelVoiceLocation(
    requestId: String,
    reason: String,
    rtcSessionId: String,
    contextId: String
) {
    VoiceRtcDiag.i("VoiceRtc", "location cancel requestId=$requestId reason=$reason")
    // The call's non-cancellation errors come back inside the Result instead of throwing here.
    val result = withContext(Dispatchers.IO) {
        requestVoiceLocationCancel(
            requestId = requestId,
            rtcSessionId = rtcSessionId,
            contextId = contextId
        )
    }
    val resp = result.getOrNull()
    // A caught exception, or any reply whose code isn't 200, counts as failure.
    if (resp == null || resp.code != 200) {
        VoiceRtcDiag.w(
            "VoiceRtc",
            "location cancel failed code=${resp?.code} msg=${resp?.message} ex=${result.exceptionOrNull()?.message}"
        )
    } else {
        VoiceRtcDiag.i(
            "VoiceRtc",
            "location cancel ok turnId=${resp.data?.turnId} turnStatus=${resp.data?.turnStatus}"
        )
    }
    // Runs after either outcome, so a failed cancel still drops pending state.
    clearPendingVoiceLocation(true)
}
