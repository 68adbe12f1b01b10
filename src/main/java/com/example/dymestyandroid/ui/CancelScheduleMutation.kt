/*
 * A no-argument callback that asks the view model to cancel the schedule-mutation draft attached
 * to the given message.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

internal class CancelScheduleMutation(
    private val chatVm: AssistantChatViewModel,
    private val msg: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        chatVm.cancelScheduleMutation(msg.scheduleMutation!!.draftId)
    }
}
