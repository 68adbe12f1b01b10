package com.example.dymestyandroid.ai

import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult

/** A single turn in the conversation transcript. */
data class AIConvMessage(
    val role: Role,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val turnId: String? = null,
    val revision: Int? = null,
    val utteranceId: String? = null,
    val isPartial: Boolean = false,
    /** Schedule query result attached to this message. */
    val scheduleQuery: VoiceScheduleQueryResult? = null,
    /** Schedule draft created from voice. */
    val scheduleCreate: VoiceScheduleCreateDraft? = null,
) {
    /**
     * Only the user and the agent appear as speakers in the transcript.
     */
    enum class Role { USER, AGENT }
}
