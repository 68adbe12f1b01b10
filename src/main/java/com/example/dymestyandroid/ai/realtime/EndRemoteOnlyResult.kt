/*
 * Sends the end-session request to the server and returns whether it finished without throwing;
 * failures are logged, not rethrown.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RealtimeVoiceSessionEndReq
import com.example.dymestyandroid.api.handle

internal suspend fun RealtimeVoiceSessionManager.endRemoteOnlyResult(sessionId: String, reason: String): Boolean {
  return runCatching {
    val response = ApiProvider.service.realtimeVoiceSessionEnd(
      RealtimeVoiceSessionEndReq(sessionId = sessionId, reason = reason)
    ).handle()
    VoiceRtcDiag.i("VoiceRtc", "endRemoteOnly ok code=${response.code} sessionId=${sessionId.take(8)}…")
    // This runs only after handle() returns, so a failed request leaves the pending record stored.
    PendingVoiceSessionStore.clearIf(context, sessionId)
  }.onFailure {
    VoiceRtcDiag.e("VoiceRtc", "endRemoteOnly failed: ${it.message}", it)
  }.isSuccess
}
