package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef

/**
 * Sets conversation resources from the selected resources as submit refs,
 * without replacing the message list, while the history sync is still active.
 */
internal fun AssistantChatViewModel.mergeSubmitRefsIntoUi(
    expectedGeneration: Long,
    conversationId: String,
    conversationSelectedResources: List<AiChatSelectedResourceResp>,
) {
    // A finished or superseded sync drops its result instead of overwriting newer resources.
    if (!isHistorySyncActive(expectedGeneration, conversationId)) return
    val refs = conversationSelectedResources.map { it.toSubmitRef() }
    // Only the resources change here; the message rows stay as they are.
    setConversationResources(refs)
}
