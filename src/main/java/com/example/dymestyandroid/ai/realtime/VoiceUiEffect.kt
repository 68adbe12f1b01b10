/*
 * Describes the realtime voice UI's side-effect requests as a closed set of immutable values, each
 * carrying only the data its action needs. Subclasses without parameters are data objects and the
 * rest are data classes, so two effects compare equal exactly when their fields match. Because the
 * hierarchy is sealed, a when expression over VoiceUiEffect with no else branch must cover every
 * subclass.
 */
package com.example.dymestyandroid.ai.realtime

sealed class VoiceUiEffect {
    data class BumpEpoch(val epoch: Int) : VoiceUiEffect()

    /**
     * Every field is nullable and defaults to null, so callers may build this with any subset of
     * the turn identifiers, including none.
     */
    data class BeginTurnPlayback(
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
        val sampleRate: Int? = null
    ) : VoiceUiEffect()

    data class UpdateAssistantSampleRate(val sampleRate: Int) : VoiceUiEffect()
    data class MarkReplyProgress(val fromError: Boolean = false) : VoiceUiEffect()

    data class OnGenerationBump(val generation: Long) : VoiceUiEffect()

    /**
     * Like BeginTurnPlayback, the identifiers are optional; drained and fullyPlayed are separate
     * flags that both default to false, so all four combinations can be expressed.
     */
    data class RecordAssistantAudioEnd(
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
        val audioDurationMs: Int? = null,
        val drained: Boolean = false,
        val fullyPlayed: Boolean = false
    ) : VoiceUiEffect()

    data class EnsureUplink(val reason: String) : VoiceUiEffect()
    /**
     * Being data objects, these have a single instance each and print their plain name in
     * toString.
     */
    data object CloseSessionInput : VoiceUiEffect()
    data object MaybeSendFirstAudioPlayed : VoiceUiEffect()

    data class MuteAgent(val muted: Boolean) : VoiceUiEffect()

    data class HandleClientAction(val action: RealtimeVoiceClientAction) : VoiceUiEffect()

    data class PersistScheduleQueryCard(
        val result: VoiceScheduleQueryResult,
        val userOrdinal: Int
    ) : VoiceUiEffect()

    data class RefreshAuthThenRecreate(val reason: String) : VoiceUiEffect()
    data object RefreshToken : VoiceUiEffect()
    data class RecreateSessionNewClientId(val reason: String) : VoiceUiEffect()
    data object ClearServerEndingWatch : VoiceUiEffect()

    data class MarkServerEnding(val reason: String) : VoiceUiEffect()
    data class EndSession(
        val reason: String,
        val emitAgentEnd: Boolean = true
    ) : VoiceUiEffect()

    data object RequestLocationPermission : VoiceUiEffect()
    data object OpenSystemSettings : VoiceUiEffect()

    /**
     * Only locationRequestId is required; the context, prompt text, turn and event session ids may
     * be omitted.
     */
    data class BeginLocationResolve(
        val locationRequestId: String,
        val locationContextId: String? = null,
        val permissionPromptText: String? = null,
        val turnId: String? = null,
        val eventSessionId: String? = null
    ) : VoiceUiEffect()

    /**
     * turnStatus is the only required value, and found defaults to true, so a not-found result
     * must set it to false explicitly.
     */
    data class ApplyLocationSnapshot(
        val turnStatus: String,
        val turnId: String? = null,
        val snapshotVersion: Long? = null,
        val found: Boolean = true,
        val answerContent: String? = null,
        val errorMessage: String? = null,
        val locationRequestId: String? = null,
        val reason: String? = null
    ) : VoiceUiEffect()

    data class AutoConfirmScheduleCreate(val draftId: String) : VoiceUiEffect()
    data class ExtendReplyWatch(val reason: String) : VoiceUiEffect()
    data class StartReplyWatch(val userText: String, val resetReceived: Boolean) : VoiceUiEffect()
    data class BindPlaybackCompletion(val info: VoiceUiEvent.PlaybackCompletionInfo) : VoiceUiEffect()
    /**
     * capabilitiesPresent and the nullable playbackCompletionAck are kept apart, so an absent
     * capability block, an unstated ack flag and an explicit true or false can each be told apart.
     */
    data class ApplyPlaybackCompletionAckCapability(
        val capabilitiesPresent: Boolean,
        val playbackCompletionAck: Boolean?,
        val source: String
    ) : VoiceUiEffect()
    data class LogIgnore(val type: String) : VoiceUiEffect()

    data class RecoverAfterRtc(val reason: String) : VoiceUiEffect()
}
