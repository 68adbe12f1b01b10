/*
 * One chat entry with a random UUID id by default, a role and text, and optionally a schedule
 * query result or creation draft.
 */
package com.example.dymestyandroid.assistant

import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult
import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val text: String,
    val scheduleQuery: VoiceScheduleQueryResult? = null,
    val scheduleCreate: VoiceScheduleCreateDraft? = null,
)
