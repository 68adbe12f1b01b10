/*
 * Immutable snapshot of a realtime voice session's UI state. Every field has a default, so a new
 * instance describes an idle session with audio output, no turn, no greeting and no error. Callers
 * change state by copying with new field values. The computed properties below read only the phase
 * and a few flags, so they always match the fields they are read from. Local mic and remote
 * decoding flags count only in the two listening phases.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.AIConvState

/**
 * The epoch defaults differ on purpose. activeEpoch and maxEpoch start at 0 while
 * currentAssistantEpoch starts at -1, so a fresh state never has the assistant epoch equal to the
 * active one. audioPolicyApplied and transcriptExpectsCompletion are nullable Booleans, so null
 * stays distinct from an explicit false.
 */
data class VoiceUiState(
    val locale: String = "en",
    val sessionId: String? = null,
    val aiChatSessionId: String? = null,
    val conversationMode: String? = null,
    val historySourceType: String? = null,
    val greetingMode: String? = null,
    val shouldSuppressContinuedGreeting: Boolean = false,
    val ephemeralGreetingText: String? = null,
    val greetingBubblePending: Boolean = false,
    val greetingStreamingOpen: Boolean = false,
    val didFinishGreetingListen: Boolean = false,
    val greetingEpoch: Int? = null,
    val greetingFinalized: Boolean = false,
    val generation: Long = 0L,
    val phase: VoiceSessionPhase = VoiceSessionPhase.Idle,
    val partialTranscript: String = "",
    val messages: List<AIConvMessage> = emptyList(),
    val toolProgressText: String? = null,
    val toolProgressMessageKey: String? = null,
    val toolCallName: String? = null,
    val toolResultStatus: String? = null,
    val confirmedLanguage: String? = null,
    val isAgentTextPending: Boolean = false,
    val isAgentAudioMutedByInterrupt: Boolean = false,
    val agentPlaybackSuppressed: AgentPlaybackSuppression = AgentPlaybackSuppression.None,
    val isMuted: Boolean = false,
    val outputMode: String = "audio",
    val recoverableError: VoiceRecoverableError? = null,
    val activeTurnId: String? = null,
    val activeRevision: Int? = null,
    val activeEpoch: Int = 0,
    val activeUtteranceId: String? = null,
    val activeResponseId: String? = null,
    val currentAssistantEpoch: Int = -1,
    val currentAssistantText: String = "",
    val currentAssistantTurnId: String? = null,
    val textAppendWindowOpen: Boolean = false,
    val lastTextInputTurnId: String? = null,
    val lastTextInputContent: String? = null,
    val candidateUserTurnId: String? = null,
    val candidateUtteranceId: String? = null,
    val statusHintKey: String? = null,
    val waitPhraseActive: Boolean = false,
    val remoteAgentAudioDecoding: Boolean = false,
    val localMicSpeaking: Boolean = false,
    val maxEpoch: Int = 0,
    val audioPolicyVersion: Int = 1,
    val audioPolicyApplied: Boolean? = null,
    val pendingFirstAudioPlayed: Boolean = false,
    val inputClosed: Boolean = false,
    val lastPlaybackStatus: String? = null,
    val playbackCompletionAckConfirmed: Boolean = false,
    val playbackCompletionAckCapabilityLocked: Boolean = false,
    // Reducer bookkeeping for deferred playback_ready, pending turns, greeting claims and
    // interrupt handling.
    val deferredPlaybackReadyTurnId: String? = null,
    val deferredPlaybackReadyEpoch: Int? = null,
    val pendingAssistantTurnId: String? = null,
    val transcriptExpectsCompletion: Boolean? = null,
    val inputRecoveryNoticeRole: String? = null,
    val waitingForAssistantAudioEnd: Boolean = false,
    val assistantAudioDrained: Boolean = false,
    val receiving: Boolean = false,
    val suppressNextSpeakText: String? = null,
    val lastSwallowedSpeakingTurnId: String? = null,
    val interrupted: Boolean = false,
    val pendingSpeakingTurn: Boolean = false,
    val turnState: String = "",
    val statusMessageText: String? = null,
    val isAgentGuidancePending: Boolean = false,
    val greetingBubbleClaimed: Boolean = false,
    val greetingTurnId: String? = null,
    val userTurnPending: Boolean = false,
    val lastGreetingText: String? = null,
    val lastGreetingReadyId: String? = null,
    val isAgentSpeaking: Boolean = false,
    val suppressUserActivePlaceholder: Boolean = false,
    val greetingMuted: Boolean = false,
) {
    // Mapped from phase on every read through toAIConvState and never stored, so the connection
    // state cannot drift from the phase.
    val connectionState: AIConvState
        get() = phase.toAIConvState()

    // False when input is closed or the phase is Ending, Ended or Idle, and true in every other
    // phase. For example, the default state is Idle and gives false, while Listening with
    // inputClosed false gives true.
    val acceptsUserInput: Boolean
        get() = !inputClosed &&
            phase != VoiceSessionPhase.Ending &&
            phase != VoiceSessionPhase.Ended &&
            phase != VoiceSessionPhase.Idle

    // These are the only two phases in which localMicSpeaking and remoteAgentAudioDecoding affect
    // the speaking checks below.
    val isListeningPhase: Boolean
        get() = phase == VoiceSessionPhase.Listening || phase == VoiceSessionPhase.UserSpeaking

    // UserSpeaking counts on its own, while Listening also needs localMicSpeaking. For example,
    // phase Speaking with localMicSpeaking true gives false, because the mic flag is ignored
    // outside the listening phases.
    val isUserActuallySpeaking: Boolean
        get() = phase == VoiceSessionPhase.UserSpeaking ||
            (isListeningPhase && localMicSpeaking)

    // agent 实际发声判定：listening 阶段如果远端 agent 音频仍在解码中，也视为 agent 在播。
    val isAgentActuallySpeaking: Boolean
        get() = phase == VoiceSessionPhase.Speaking ||
            (isListeningPhase && remoteAgentAudioDecoding)

    /**
     * True while the greeting listen has not finished and the greeting is still
     * streaming, pending as a bubble, or in the Greeting phase.
     */
    val isGreetingListenUnfinished: Boolean
        get() = !didFinishGreetingListen && (
            greetingStreamingOpen ||
                greetingBubblePending ||
                phase == VoiceSessionPhase.Greeting
            )
}
