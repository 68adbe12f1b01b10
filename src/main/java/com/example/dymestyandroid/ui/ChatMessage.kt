/*
 * Holds one chat bubble as an immutable value, which can carry optional schedule query results and
 * drafts.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult
import java.util.UUID

internal data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val text: String,
    val isStreaming: Boolean = false,
    // Server-side message id, if any.
    val messageId: Long? = null,
    // Schedule query result shown on the bubble, if any.
    val scheduleQuery: VoiceScheduleQueryResult? = null,
    // Schedule-create draft awaiting user confirmation, if any.
    val scheduleCreate: VoiceScheduleCreateDraft? = null,
    // Schedule update/delete draft awaiting user confirmation, if any.
    val scheduleMutation: ScheduleMutationDraft? = null
)
