/*
 * Handles the control channel becoming ready. It switches the event pipeline to control
 * sequencing, advances it to a newer generation when one arrives, and sends the applied cursor
 * back to the channel. It then logs the state, sends any pending playback-ready, and re-queries
 * voice location if a request is outstanding.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.logging.CallLaunchTimeline

private suspend fun RealtimeVoiceSessionManager.onControlReady(generation: Long, lastEventSeq: Long) {
    eventPipeline.setSeqMode(RealtimeVoiceEventPipeline.SeqMode.Control)
    // Bumps only forward, so an older or equal generation never resets the pipeline.
    if (generation > eventPipeline.lastGeneration()) {
        eventPipeline.onGenerationBump(generation)
    }
    // The cursor is read after the bump, so it carries the new generation.
    controlChannel?.updateCursor(
        eventPipeline.lastGeneration(),
        eventPipeline.lastAppliedSeq()
    )
    VoiceRtcDiag.key(
        "VoiceRtc",
        "control_ready gen=$generation serverLastSeq=$lastEventSeq " +
            "clientApplied=${eventPipeline.lastAppliedSeq()} " +
            "pendingPlaybackReady=$pendingPlaybackReady"
    )
    c2g(
        "control_ready",
        "gen=$generation pendingPr=$pendingPlaybackReady → try_playback_ready"
    )
    CallLaunchTimeline.mark(
        step = "control_ready",
        relation = CallLaunchTimeline.Relation.Parallel,
        detail = "gen=$generation pendingPr=$pendingPlaybackReady"
    )
    sendPlaybackReadyIfNeeded()
    if (pendingVoiceLocationRequestId != null) {
        queryVoiceLocationStatus("control_ready")
    }
}
