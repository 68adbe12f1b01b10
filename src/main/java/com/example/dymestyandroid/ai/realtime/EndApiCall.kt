/*
 * Sends the session-end request and reports success as a Boolean, clearing the stored pending
 * session for this id only once the response has been handled.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RealtimeVoiceSessionEndReq
import com.example.dymestyandroid.api.handle

internal suspend fun RealtimeVoiceSessionManager.endApiCall(sid: String, reason: String): Boolean {
    return try {
        val body = RealtimeVoiceSessionEndReq(sessionId = sid, reason = reason)
        val resp = ApiProvider.service.realtimeVoiceSessionEnd(body).handle()
        VoiceRtcDiag.i("VoiceRtc", "end API body code=${resp.code} msg=${resp.message} result=${resp.result} requestId=${resp.requestId}")
        // This runs only when handle() returned without throwing, so a failed call leaves the
        // pending entry in place.
        PendingVoiceSessionStore.clearIf(context, sid)
        true
    } catch (t: Throwable) {
        // Catches any Throwable, so callers get false instead of an exception.
        VoiceRtcDiag.e("VoiceRtc", "end API failed: ${t.message}", t)
        false
    }
}
