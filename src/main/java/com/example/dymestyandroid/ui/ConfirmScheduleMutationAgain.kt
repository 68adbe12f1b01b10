/*
 * Invoking it confirms the message's schedule-mutation draft by id, making the same view-model
 * call that ConfirmScheduleMutation makes.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

internal class ConfirmScheduleMutationAgain(
    private val chatVm: AssistantChatViewModel,
    private val msg: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        chatVm.confirmScheduleMutation(msg.scheduleMutation!!.draftId)
    }
}
