/*
 * Lists the phases of a voice session and bridges them in two directions: out to the coarser
 * AIConvState, and in from server state strings.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvState

/**
 * 语音会话阶段。
 *
 * 14 个 case，提供 toAIConvState 桥接 AIConvState。
 */
enum class VoiceSessionPhase {
    Idle,
    Connecting,
    WaitingReady,
    Greeting,
    Listening,
    UserSpeaking,
    EndCandidate,
    Finalizing,
    Thinking,
    Speaking,
    InterruptCandidate,
    Ending,
    Ended,
    Reconnecting;

    /**
     * The when is exhaustive, so adding a phase fails compilation until it is mapped here.
     */
    fun toAIConvState(): AIConvState = when (this) {
        // Ended collapses back to IDLE, so consumers of AIConvState cannot tell a finished session
        // from one never started.
        Idle, Ended -> AIConvState.IDLE
        Connecting, WaitingReady, Reconnecting -> AIConvState.CONNECTING
        Greeting, Listening, UserSpeaking, EndCandidate,
        Finalizing, Thinking, Speaking, Ending -> AIConvState.ACTIVE
        // interruptCandidate 也算 ACTIVE。
        InterruptCandidate -> AIConvState.ACTIVE
    }

    /**
     * fromServerState trims and lowercases, so " Listening " maps to Listening. No string yields
     * Idle or Reconnecting, and null input returns null.
     */
    companion object {
        /** 从 server 状态字符串映射到 enum（无法识别时返回 null）。 */
        fun fromServerState(raw: String?): VoiceSessionPhase? = when (raw?.trim()?.lowercase()) {
            "connecting" -> Connecting
            "waiting_ready" -> WaitingReady
            "greeting" -> Greeting
            "listening" -> Listening
            "user_speaking" -> UserSpeaking
            "end_candidate" -> EndCandidate
            "finalizing" -> Finalizing
            "thinking" -> Thinking
            "speaking" -> Speaking
            "interrupt_candidate" -> InterruptCandidate
            "ending" -> Ending
            "ended" -> Ended
            else -> null
        }
    }
}
