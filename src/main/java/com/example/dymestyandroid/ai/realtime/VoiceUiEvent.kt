/*
 * Defines the closed set of events describing a realtime voice session for the UI: assistant text
 * and audio lifecycle, user speech and transcripts, server state and errors, tool activity,
 * playback completion, location requests, auth and session failures, and client-side signals. Each
 * event is an immutable data class or data object, so two events of the same subclass with equal
 * fields compare equal. Correlation fields such as epoch, turnId, revision, responseId and
 * utteranceId recur across subclasses but are typed and made optional per event. Two nested data
 * classes, PlaybackCompletionInfo and VoiceControlCapabilities, are payloads carried by
 * ControlSnapshot rather than events.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage

/**
 * Sealed, so a `when` over these events can be exhaustive, and adding a subclass makes every such
 * `when` handle it. Most ids and the epoch default to null, so consumers must cope with them
 * being absent.
 */
sealed class VoiceUiEvent {
    /** Assistant streaming text chunk. */
    data class AssistantDelta(val epoch: Int, val text: String, val turnId: String? = null) : VoiceUiEvent()
    /** Assistant finished speaking (final transcript). */
    data class AssistantEnd(val epoch: Int, val text: String, val turnId: String? = null) : VoiceUiEvent()
    /** Assistant voice started. */
    data class AssistantStart(
        val epoch: Int? = null,
        val sampleRate: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
    ) : VoiceUiEvent()
    /** Assistant voice audio ended. */
    data class AssistantAudioEnd(
        val epoch: Int? = null,
        val drained: Boolean = false,
        val fullyPlayed: Boolean = false,
        val audioDurationMs: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
    ) : VoiceUiEvent()
    /** Clears the current session. */
    data object ClearSession : VoiceUiEvent()
    /** Assistant audio playback failed. */
    data object AudioOutputFailed : VoiceUiEvent()
    /** Backend requested to end the agent session. */
    data class AgentSessionEnd(
        val reason: String? = null,
        val detail: String? = null,
        val pending: Boolean = false,
        val inputClosed: Boolean = false,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
    ) : VoiceUiEvent()
    /** Auth token expired. */
    data class AuthExpired(val requestId: String? = null) : VoiceUiEvent()
    /**
     * 客户端动作请求。
     */
    data class ClientAction(
        val action: String,
        val module: String,
        val params: Map<String, Any?>,
        val epoch: Int? = null,
        val turnId: String? = null
    ) : VoiceUiEvent()
    /**
     * The Boolean? field has three states: null means the value was not given, which is distinct
     * from false. capabilitiesPresent defaults to false independently of it.
     */
    data class ClientPlaybackReady(
        val epoch: Int? = null,
        val capabilitiesPresent: Boolean = false,
        val capabilitiesPlaybackCompletionAck: Boolean? = null
    ) : VoiceUiEvent()
    /**
     * generation and lastEventSeq are the only required fields; every other field, including the
     * nested playback and capability payloads, may be absent. audioPolicyApplied is nullable, so
     * unknown differs from false.
     */
    data class ControlSnapshot(
        val generation: Long,
        val lastEventSeq: Long,
        val state: String? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val userText: String? = null,
        val assistantText: String? = null,
        val audioPolicyVersion: Int? = null,
        val audioPolicyApplied: Boolean? = null,
        val inputClosed: Boolean = false,
        val playbackCompletion: PlaybackCompletionInfo? = null,
        val capabilities: VoiceControlCapabilities? = null
    ) : VoiceUiEvent()
    data class ConversationEnd(
        val reason: String? = null,
        val playbackStatus: String? = null
    ) : VoiceUiEvent()
    /**
     * Unlike InterruptCandidate and InterruptCancelled, this requires a non-null epoch.
     */
    data class Interrupted(
        val epoch: Int,
        val reason: String? = null,
        val responseId: String? = null,
        val turnId: String? = null
    ) : VoiceUiEvent()
    data class InterruptCandidate(
        val epoch: Int? = null,
        val utteranceId: String? = null,
        val turnId: String? = null
    ) : VoiceUiEvent()
    data class InterruptCancelled(
        val epoch: Int? = null,
        val reason: String? = null,
        val turnId: String? = null,
        val utteranceId: String? = null
    ) : VoiceUiEvent()
    /**
     * confirmedLanguage has no default, so each construction must pass it explicitly, even when
     * the value is null.
     */
    data class LanguageLocked(
        val confirmedLanguage: String?,
        val reason: String? = null
    ) : VoiceUiEvent()
    /**
     * These three carry client-side types (AIConvMessage, VoiceSessionPhase) instead of raw
     * strings or ids.
     */
    data class LocalMessages(val messages: List<AIConvMessage>) : VoiceUiEvent()
    data class LocalMicSpeaking(val speaking: Boolean) : VoiceUiEvent()
    data class LocalPhase(val phase: VoiceSessionPhase) : VoiceUiEvent()
    /**
     * locationRequestId is the only required field; LocationSnapshot carries the same id but as
     * optional.
     */
    data class LocationRequired(
        val locationRequestId: String,
        val locationContextId: String? = null,
        val permissionPromptText: String? = null,
        val turnId: String? = null,
        val purpose: String? = null,
        val sessionId: String? = null
    ) : VoiceUiEvent()

    /**
     * Both turnId and content are required and non-null, unlike the optional turnId on most other
     * events.
     */
    data class OpenTextAppendWindow(
        val turnId: String,
        val content: String,
    ) : VoiceUiEvent()
    /**
     * Has the same fields as PlaybackCompletionInfo, but only this one is a VoiceUiEvent.
     * playbackToken is the only required field. Converting between the two means copying each
     * field, because instances of different data classes never compare equal.
     */
    data class PlaybackCompletionRequired(
        val generation: Long? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
        val playbackToken: String,
        val audioDurationMs: Int? = null,
        val firstSequence: Int? = null,
        val lastSequence: Int? = null,
    ) : VoiceUiEvent()
    /**
     * Not an event, so it cannot be emitted as one. It is carried as
     * ControlSnapshot.playbackCompletion.
     */
    data class PlaybackCompletionInfo(
        val generation: Long? = null,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val responseId: String? = null,
        val playbackToken: String,
        val audioDurationMs: Int? = null,
        val firstSequence: Int? = null,
        val lastSequence: Int? = null,
    )
    /**
     * A data object has a single instance, and its toString returns the plain name.
     */
    data object MicrophonePermissionDenied : VoiceUiEvent()
    /**
     * found defaults to true, so a snapshot built without it reports a found result. turnStatus is
     * the only required field.
     */
    data class LocationSnapshot(
        val turnStatus: String,
        val turnId: String? = null,
        val snapshotVersion: Long? = null,
        val found: Boolean = true,
        val answerContent: String? = null,
        val errorMessage: String? = null,
        val locationRequestId: String? = null,
        val reason: String? = null,
    ) : VoiceUiEvent()

    /**
     * Carries no HTTP code, unlike SessionRequestRejected and SessionServerError, which each
     * require one.
     */
    data class SessionNotFound(
        val requestId: String? = null,
    ) : VoiceUiEvent()
    data class SessionRequestRejected(
        val httpCode: Int,
        val requestId: String? = null,
    ) : VoiceUiEvent()
    data class PrefillGreeting(
        val text: String,
    ) : VoiceUiEvent()
    /**
     * Remote audio decoding state.
     */
    data class RemoteAudioState(
        val decoding: Boolean,
    ) : VoiceUiEvent()
    /**
     * reason is an Int, unlike the String reasons used elsewhere.
     */
    data class RtcDisconnected(
        val reason: Int? = null,
    ) : VoiceUiEvent()
    /**
     * state is a raw String rather than an enum, so any value is accepted here. appendMode and
     * inputClosed default to false.
     */
    data class ServerState(
        val state: String,
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val reason: String? = null,
        val appendMode: Boolean = false,
        val userText: String? = null,
        val userTextMode: String? = null,
        val inputClosed: Boolean = false,
    ) : VoiceUiEvent()
    /**
     * stage is nullable but has no default, so callers must supply it, possibly as null.
     */
    data class ServerError(
        val stage: String?,
        val message: String? = null,
        val epoch: Int? = null,
        val code: String? = null,
        val provider: String? = null,
        val requestId: String? = null,
    ) : VoiceUiEvent()
    /**
     * committedText is optional and separate from the ids, so a cancellation can carry text
     * without any identifying turn or response.
     */
    data class ResponseCancelled(
        val responseId: String? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val committedText: String? = null,
        val reason: String? = null,
    ) : VoiceUiEvent()

    /**
     * generation is required and typed Long, matching ControlSnapshot.generation.
     */
    data class SessionResumed(
        val generation: Long,
        val epoch: Int? = null,
        val recoveryPoint: String? = null,
    ) : VoiceUiEvent()
    /**
     * Both flags default to false, so an event built without them reports a plain speech start.
     */
    data class SpeechStart(
        val utteranceId: String? = null,
        val turnId: String? = null,
        val interrupted: Boolean = false,
        val pendingBargeIn: Boolean = false,
    ) : VoiceUiEvent()
    data class SpeechEnd(
        val utteranceId: String? = null,
    ) : VoiceUiEvent()
    data object TokenWillExpire : VoiceUiEvent()
    /**
     * requestId is optional, so a failure may arrive without one.
     */
    data class TokenRefreshFailed(
        val requestId: String? = null,
    ) : VoiceUiEvent()
    data class SessionServerError(
        val httpCode: Int,
        val requestId: String? = null,
    ) : VoiceUiEvent()
    /**
     * Carries only the desired mute state, not a toggle.
     */
    data class SetMuted(val muted: Boolean) : VoiceUiEvent()
    /**
     * tools defaults to an empty list rather than null, so it can be iterated without a null
     * check.
     */
    data class ToolProgress(
        val stage: String? = null,
        val message: String? = null,
        val messageKey: String? = null,
        val tools: List<String> = emptyList(),
    ) : VoiceUiEvent()
    /**
     * arguments stays an unparsed String; any structure inside it is left for the consumer to
     * read.
     */
    data class ToolCall(
        val toolName: String?,
        val callId: String? = null,
        val arguments: String? = null,
    ) : VoiceUiEvent()
    data class ThinkingAppend(
        val epoch: Int? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val text: String? = null,
        val utteranceId: String? = null,
    ) : VoiceUiEvent()
    /**
     * final separates partial results from the finished transcript of an utterance. text is
     * required even for partial results.
     */
    data class Transcript(
        val text: String,
        val final: Boolean,
        val language: String? = null,
        val source: String? = null,
        val turnId: String? = null,
        val revision: Int? = null,
        val utteranceId: String? = null,
        val appendMode: Boolean = false
    ) : VoiceUiEvent()
    /**
     * parameters is a nullable map, whereas ClientAction.params is required and non-null.
     */
    data class ToolResult(
        val toolName: String?,
        val status: String?,
        val summary: String? = null,
        val parameters: Map<String, Any?>? = null
    ) : VoiceUiEvent()
    /**
     * All fields are optional, so an event of this type can carry no text at all.
     */
    data class TranscriptHeld(
        val utteranceId: String? = null,
        val reason: String? = null,
        val text: String? = null
    ) : VoiceUiEvent()
    /**
     * pendingText is a separate field from text, so both values can be carried at once.
     */
    data class UserWaiting(
        val reason: String? = null,
        val text: String? = null,
        val pendingText: String? = null
    ) : VoiceUiEvent()
    // Plain data holder; not itself an event.
    data class VoiceControlCapabilities(
        val playbackCompletionAck: Boolean? = null
    )
    /**
     * Repeats the audioPolicy fields of ControlSnapshot with the same nullable types.
     */
    data class VoiceSessionReady(
        val audioPolicyVersion: Int? = null,
        val audioPolicyApplied: Boolean? = null
    ) : VoiceUiEvent()
    /**
     * Holds only the type string, with no payload.
     */
    data class Unknown(val type: String) : VoiceUiEvent()
}
