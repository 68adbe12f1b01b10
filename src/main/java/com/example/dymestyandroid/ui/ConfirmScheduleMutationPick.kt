/*
 * Wraps a chat message as a no-argument callback that confirms the pick for that message's
 * schedule-mutation draft.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

internal class ConfirmScheduleMutationPick(
    private val chatVm: AssistantChatViewModel,
    private val msg: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        chatVm.confirmScheduleMutationPick(msg.scheduleMutation!!.draftId)
    }
}
