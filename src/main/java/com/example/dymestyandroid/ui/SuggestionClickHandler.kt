/*
 * Sends a tapped suggestion as a new message: clears any selection, trims the text, logs its
 * length, then submits it.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

/** 猜你想问点击：有选区先清再发送。 */
internal class SuggestionClickHandler(
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val viewModel: AiChatViewModel,
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String,
) : (String) -> Unit {
    override fun invoke(suggestion: String) {
        if (selectionActive) {
            clearAssistantTextSelection()
        }
        // Trimming happens before logging, so text_len counts the sent text; "  hi " logs 2.
        val t = suggestion.trim()
        logAiChatPageEvent(
            context,
            chatType,
            recordingServerId,
            activeSessionId,
            "suggestion_click",
            extras = mapOf("text_len" to t.length.toString()),
        )
        // Passes null as the second argument and bypasses voice input mode.
        viewModel.submitSend(t, null, bypassVoiceInputMode = true)
    }
}
