/*
 * Hands the conversation's selected resources to the shared voice resource cache so their titles
 * are remembered for display; no view model state is read or changed.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache

/**
 * 将 selectedResources 的标题写入展示缓存。
 */
internal fun AssistantChatViewModel.rememberConversationSelectedResources(
    conversationSelectedResources: List<AiChatSelectedResourceResp>,
) {
    AssistantVoiceResourceCache.rememberSelectedResourceTitles(conversationSelectedResources)
}
