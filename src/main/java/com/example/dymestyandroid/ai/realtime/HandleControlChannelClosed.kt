/*
 * When the current attempt's control channel closes, marks control unready and drops sequencing to
 * legacy mode if control was configured.
 */
package com.example.dymestyandroid.ai.realtime

internal fun RealtimeVoiceSessionManager.handleControlChannelClosed(
    attempt: Long,
    code: Int,
    reason: String,
) {
    if (attempt != sessionAttempt) return
    controlReady = false
    clearControlGapRetry("channel_closed")
    if (controlConfigured) {
        eventPipeline.setSeqMode(RealtimeVoiceEventPipeline.SeqMode.Legacy)
    }
    // Stores the pipeline's last generation and applied sequence on the channel as its cursor.
    controlChannel?.updateCursor(
        eventPipeline.lastGeneration(),
        eventPipeline.lastAppliedSeq(),
    )
    VoiceRtcDiag.w("VoiceRtc", "control channel closed code=$code reason=$reason")
}
