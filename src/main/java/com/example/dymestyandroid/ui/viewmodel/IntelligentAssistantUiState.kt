/*
 * Immutable screen state holding loaded conversation history, a loading flag and an optional error
 * message.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.conversation.ConversationRecordEntity

data class IntelligentAssistantUiState(
    val history: List<ConversationRecordEntity> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
