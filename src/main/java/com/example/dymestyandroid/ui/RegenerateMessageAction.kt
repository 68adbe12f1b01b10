/*
 * Asks the view model to regenerate the given bubble, first clearing the text selection if one was
 * active when this was built.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

internal class RegenerateMessageAction(
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val viewModel: AiChatViewModel,
    private val bubble: ChatBubbleUi
) : () -> Unit {
    override fun invoke() {
        if (selectionActive) {
            clearAssistantTextSelection()
        }
        viewModel.requestRegenerateAssistant(bubble)
    }
}
