package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.ChatBubbleUi

/** AI 聊天界面的会话与聊天状态。 */
data class AiChatUiState(
    val activeSessionId: String = "",
    val effectiveChatType: String? = null,
    val uiMessages: List<ChatBubbleUi> = emptyList(),
    val sessionBootstrapLoading: Boolean = false,
    val creatingSession: Boolean = false,
    val streaming: Boolean = false,
    val sideSheetExpanded: Boolean = false,
    val sessionItems: List<SessionList> = emptyList(),
    val sessionListTotalElements: Int = -1,
    val sessionListLoading: Boolean = false,
    val inputText: String = "",
    val voiceInputMode: Boolean = false,
    val awaitingLocation: Boolean = false,
)
