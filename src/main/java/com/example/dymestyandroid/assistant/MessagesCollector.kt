/*
 * Converts each emitted list of conversation messages into UI chat messages and replaces the view
 * model's whole list.
 */
package com.example.dymestyandroid.assistant

import com.example.dymestyandroid.ai.AIConvMessage

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class MessagesCollector(private val vm: IntelligentAssistantVM) : FlowCollector<List<AIConvMessage>> {
    override suspend fun emit(value: List<AIConvMessage>) {
        Timber.tag("ChatDebug").d("🔵 收到消息更新: ${value.size} 条")
        // Id joins timestamp and list index: a message at timestamp 1700 in position 2 gets
        // "1700_2", so equal timestamps stay distinct. Any role other than USER maps to Ai.
        vm._messages.value = value.mapIndexed { idx, m ->
            ChatMessage(
                id = "${m.timestamp}_$idx",
                role = if (m.role == AIConvMessage.Role.USER) Role.User else Role.Ai,
                text = m.content,
                scheduleQuery = m.scheduleQuery,
                scheduleCreate = m.scheduleCreate
            )
        }
    }
}
