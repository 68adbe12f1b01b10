/*
 * Describes one chat bubble as an immutable value holding its role and text, optional message and
 * language data, a streaming flag, suggestions and attached schedule results or drafts.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult

/**
 * Every field after content defaults to null, false or an empty list, so a plain text bubble needs
 * only stableKey, role and content; equality compares all twelve fields.
 */
data class ChatBubbleUi(
    val stableKey: String,
    val role: String,
    val content: String,
    val messageId: Long? = null,
    val contentLanguageCode: String? = null,
    val ttsLanguageCode: String? = null,
    val isStreaming: Boolean = false,
    val suggestions: List<String> = emptyList(),
    val scheduleQuery: VoiceScheduleQueryResult? = null,
    val scheduleCreate: VoiceScheduleCreateDraft? = null,
    val scheduleMutation: ScheduleMutationDraft? = null,
    val turnId: String? = null,
)
