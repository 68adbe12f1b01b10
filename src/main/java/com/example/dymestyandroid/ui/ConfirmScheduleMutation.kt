/*
 * Binds a message's schedule-mutation draft id into a no-argument callback that asks the view
 * model to confirm it.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

internal class ConfirmScheduleMutation(
    private val chatVm: AssistantChatViewModel,
    private val msg: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        chatVm.confirmScheduleMutation(msg.scheduleMutation!!.draftId)
    }
}
