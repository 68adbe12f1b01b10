/*
 * Passes a control-channel business event on, dropping events from an older session attempt.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONObject

internal suspend fun RealtimeVoiceSessionManager.handleControlBusinessEvent(
    attempt: Long,
    json: JSONObject,
) {
    if (attempt != sessionAttempt) return
    processInboundBusinessEvent(json, "control")
}
