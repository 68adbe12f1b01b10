/*
 * Hands a control snapshot JSON object straight to ingestControlSnapshot.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONObject

private suspend fun RealtimeVoiceSessionManager.onControlSnapshot(json: JSONObject) {
    ingestControlSnapshot(json)
}
