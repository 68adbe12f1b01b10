/*
 * Finishes a replay by acking applied events, then either re-reports a remaining gap or clears the
 * gap retry.
 */
package com.example.dymestyandroid.ai.realtime

private suspend fun RealtimeVoiceSessionManager.onReplayComplete(generation: Long?, lastEventSeq: Long?) {
    VoiceRtcDiag.d(
        "VoiceRtc",
        "replay_complete gen=$generation lastEventSeq=$lastEventSeq applied=${eventPipeline.lastAppliedSeq()}"
    )
    maybeSendEventsAck()
    val afterSeq = eventPipeline.pendingReplayAfterSeq()
    // A non-null seq means events after it are still missing, so the gap is noted again instead of
    // cleared.
    if (afterSeq != null) {
        VoiceRtcDiag.w("VoiceRtc", "replay_complete but still gapped afterSeq=$afterSeq → retry")
        noteControlGap(afterSeq, reason = "replay_complete")
        return
    }
    clearControlGapRetry("replay_complete_filled")
}
