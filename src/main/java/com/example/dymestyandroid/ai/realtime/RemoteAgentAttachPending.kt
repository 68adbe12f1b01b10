/*
 * Only logs the attach-pending reason at debug level.
 */
package com.example.dymestyandroid.ai.realtime

private suspend fun remoteAgentAttachPending(reason: String) {
    VoiceRtcDiag.d("VoiceRtc", "remote_agent_attach_pending reason=$reason")
}
