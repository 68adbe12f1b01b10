/*
 * Wraps a chat message as a String callback that toggles the given item key within that message's
 * schedule-mutation draft.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

internal class ToggleScheduleMutationItem(
    private val chatVm: AssistantChatViewModel,
    private val msg: ChatMessage,
) : (String) -> Unit {
    override fun invoke(key: String) {
        chatVm.toggleScheduleMutationItem(msg.scheduleMutation!!.draftId, key)
    }
}
