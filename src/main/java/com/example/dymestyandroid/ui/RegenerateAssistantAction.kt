/*
 * Asks the view model to regenerate a bubble, clearing any selection first.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/** 重新生成：有选区先清再请求。 */
internal class RegenerateAssistantAction(
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val viewModel: AiChatViewModel,
    private val bubble: ChatBubbleUi,
) : () -> Unit {
    override fun invoke() {
        // selectionActive is captured at construction, not read when the action runs.
        if (selectionActive) {
            clearAssistantTextSelection()
        }
        viewModel.requestRegenerateAssistant(bubble)
    }
}
