/*
 * Handles only EndSession effects; every other effect is ignored.
 */
package com.example.dymestyandroid.ai.realtime

internal suspend fun RealtimeVoiceSessionManager.executeEffect(effect: VoiceUiEffect) {
  when (effect) {
    is VoiceUiEffect.EndSession -> {
      if (effect.emitAgentEnd) {
        handleEndSessionWhilePossiblyFarewell(effect.reason)
        return
      }
      // Skipped when userInitiatedEnd is set, and any exception from end is discarded.
      if (userInitiatedEnd) return
      runCatching { end(effect.reason) }
    }
    else -> Unit
  }
}
