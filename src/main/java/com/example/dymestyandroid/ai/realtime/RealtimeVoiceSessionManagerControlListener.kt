/*
 * Turns control-channel callbacks into session-manager state changes, and ignores any callback
 * that belongs to an attempt that has since been replaced. Each callback first compares its bound
 * attempt with sessionManager.sessionAttempt on the calling thread. It then launches onto the
 * manager's scope and usually checks again, because a new attempt can start before the coroutine
 * runs. Control-ready switches the event pipeline to control sequencing, syncs the channel cursor,
 * and then retries playback-ready, location status, business invalidation and reconnect-UI
 * reconciliation in that order. The pending callbacks only clear controlReady. Replay completion
 * sends an ack and then either retries a remaining gap or clears the retry.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.logging.CallLaunchTimeline
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each instance is bound to one attempt number, so a listener from an older attempt can stay
 * attached yet does nothing once sessionAttempt moves on.
 */
class RealtimeVoiceSessionManagerControlListener(
    private val attempt: Long,
    private val sessionManager: RealtimeVoiceSessionManager,
) : VoiceControlChannel.Listener {
        override fun onControlReady(generation: Long, lastEventSeq: Long) {
            // The early return avoids launching a coroutine at all for a stale attempt; the
            // recheck inside the coroutine covers an attempt change while the launch waits.
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                if (attempt != sessionManager.sessionAttempt) return@launch
                sessionManager.controlReady = true
                val eventPipeline = sessionManager.eventPipeline
                eventPipeline.setSeqMode(RealtimeVoiceEventPipeline.SeqMode.Control)
                // The generation only moves forward: if the pipeline is already at generation 3, a
                // ready for generation 3 or 2 causes no bump, while generation 4 does.
                if (generation > eventPipeline.lastGeneration()) {
                    eventPipeline.onGenerationBump(generation)
                }
                // This runs after any bump, so the cursor sent back reports the new generation
                // together with the last applied sequence.
                sessionManager.controlChannel?.updateCursor(eventPipeline.lastGeneration(), eventPipeline.lastAppliedSeq())
                VoiceRtcDiag.key(
                    "VoiceRtc",
                    "control_ready gen=$generation serverLastSeq=$lastEventSeq " +
                        "clientApplied=${eventPipeline.lastAppliedSeq()} pendingPlaybackReady=${sessionManager.pendingPlaybackReady}",
                )
                sessionManager.c2g(
                    "control_ready",
                    "gen=$generation pendingPr=${sessionManager.pendingPlaybackReady} → try_playback_ready",
                )
                CallLaunchTimeline.mark(
                    "control_ready",
                    CallLaunchTimeline.Relation.Parallel,
                    detail = "gen=$generation pendingPr=${sessionManager.pendingPlaybackReady}",
                )
                // Re-offer playback readiness while the completion-ack capability is still negotiable
                if (sessionManager.playbackCompletionAckOffered != null && !sessionManager.playbackCompletionAckCapabilityLocked) {
                    // Clearing the sent flag is what lets the call below send again; once the
                    // capability is locked, the earlier send stands.
                    sessionManager.playbackReadySent = false
                }
                // Runs after controlReady and the cursor are set, so any readiness sent here goes
                // out on a channel already marked ready.
                sessionManager.sendPlaybackReadyIfNeeded()
                if (sessionManager.pendingVoiceLocationRequestId != null) {
                    sessionManager.queryVoiceLocationStatus("control_ready")
                }
                sessionManager.invalidateConfirmedBizIfStale("control_ready")
                sessionManager.maybeReconcileReconnectUi("control_ready")
            }
        }

        override fun onControlPending(reason: String?) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                if (attempt != sessionManager.sessionAttempt) return@launch
                // Pending only marks control as not ready; the pipeline's sequencing mode and
                // cursor are left as they are.
                sessionManager.controlReady = false
                VoiceRtcDiag.d("VoiceRtc", "control_pending reason=$reason")
            }
        }

        override fun onRemoteAgentAttachPending(reason: String?) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                if (attempt != sessionManager.sessionAttempt) return@launch
                sessionManager.controlReady = false
                VoiceRtcDiag.d("VoiceRtc", "remote_agent_attach_pending reason=$reason")
            }
        }

        override fun onReplayComplete(generation: Long?, lastEventSeq: Long?) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                if (attempt != sessionManager.sessionAttempt) return@launch
                VoiceRtcDiag.d(
                    "VoiceRtc",
                    "replay_complete gen=$generation lastEventSeq=$lastEventSeq applied=${sessionManager.eventPipeline.lastAppliedSeq()}",
                )
                // The ack is attempted before the gap check, so events already applied are
                // acknowledged even when the replay left a hole.
                sessionManager.maybeSendEventsAck()
                // A non-null value is the sequence after which events are still missing; for
                // example, 41 means events after 41 never arrived during the replay.
                val gapAfterSeq = sessionManager.eventPipeline.pendingReplayAfterSeq()
                if (gapAfterSeq != null) {
                    VoiceRtcDiag.w("VoiceRtc", "replay_complete but still gapped afterSeq=$gapAfterSeq → retry")
                    sessionManager.noteControlGap(gapAfterSeq, "replay_complete")
                } else {
                    sessionManager.clearControlGapRetry("replay_complete_filled")
                    sessionManager.maybeReconcileReconnectUi("replay_complete")
                }
            }
        }

        override fun onControlSnapshot(json: JSONObject) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                if (attempt != sessionManager.sessionAttempt) return@launch
                sessionManager.ingestControlSnapshot(json)
            }
        }

        override fun onBusinessEvent(json: JSONObject) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                // Unlike the handlers above, there is no recheck inside the coroutine; the attempt
                // is passed to the handler instead.
                sessionManager.handleControlBusinessEvent(attempt, json)
            }
        }

        override fun onControlError(json: JSONObject) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                sessionManager.handleControlError(attempt, json)
            }
        }

        override fun onChannelClosed(code: Int, reason: String) {
            if (attempt != sessionManager.sessionAttempt) return
            sessionManager.scope.launch {
                sessionManager.handleControlChannelClosed(attempt, code, reason)
            }
        }
    }
