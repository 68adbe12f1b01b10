/*
 * Caps the remote session-end call at 3000 ms and reports a timeout as false.
 */
package com.example.dymestyandroid.ai.realtime

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun RealtimeVoiceSessionManager.endRemoteOnly(sessionId: String, reason: String): Boolean {
  val result = withTimeoutOrNull(3000L) {
    endRemoteOnlyResult(sessionId, reason)
  }
  // Null means the timeout fired, because the inner call always returns a non-null Boolean.
  return if (result == null) {
    VoiceRtcDiag.w("VoiceRtc", "endRemoteOnly TIMEOUT 3000ms sessionId=${sessionId.take(8)}…")
    false
  } else {
    result
  }
}
