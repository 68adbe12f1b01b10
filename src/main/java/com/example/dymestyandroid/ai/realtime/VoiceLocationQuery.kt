/*
 * Runs one location status query for a voice session. It fetches on the IO dispatcher, then either
 * turns a 200 response into an ApplyLocationSnapshot effect or logs why nothing was applied.
 */
package com.example.dymestyandroid.ai.realtime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拉取会话位置与回复状态。
 */
internal suspend fun RealtimeVoiceSessionManager.queryVoiceLocationStatus(
    reason: String,
    requestId: String,
    contextId: String,
    rtcSessionId: String,
) {
    VoiceRtcDiag.i(
        "VoiceRtc",
        "location query start reason=$reason requestId=$requestId contextId=${contextId.take(8)}",
    )
    // Only the fetch runs on IO; the snapshot is applied back on the caller's context.
    val result = withContext(Dispatchers.IO) {
        fetchVoiceLocation(rtcSessionId = rtcSessionId, requestId = requestId, contextId = contextId)
    }
    // A failed Result gives null here and falls through to the warning, which carries the
    // exception message.
    val resp = result.getOrNull()
    if (resp != null && resp.code == 200) {
        val data = resp.data
        // Only an explicit found=false skips; a null found counts as found.
        if (data != null && data.found != false) {
            // Missing fields fall back: a blank status becomes PROCESSING, turnId becomes the
            // pending turn, and the request id becomes the one sent. The error text tries
            // error.message, then error.reason, then message.
            applyVoiceLocationSnapshot(
                VoiceUiEffect.ApplyLocationSnapshot(
                    turnStatus = data.turnStatus.orEmpty().ifBlank { "PROCESSING" },
                    turnId = data.turnId ?: pendingVoiceLocationTurnId,
                    snapshotVersion = data.snapshotVersion,
                    found = data.found != false,
                    answerContent = data.answer?.content,
                    errorMessage = data.error?.message ?: data.error?.reason ?: data.message,
                    locationRequestId = data.locationRequestId ?: requestId,
                    reason = data.reason ?: data.error?.reason,
                ),
            )
        } else {
            VoiceRtcDiag.i("VoiceRtc", "location query found=false reason=$reason")
        }
        // Every 200 response returns here, applied or not, so it never reaches the warning.
        return
    }
    VoiceRtcDiag.w(
        "VoiceRtc",
        "location query failed code=${resp?.code} msg=${resp?.message} ex=${result.exceptionOrNull()?.message}",
    )
}
