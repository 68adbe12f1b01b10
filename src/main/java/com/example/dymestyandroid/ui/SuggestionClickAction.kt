/*
 * Handles a tap on a suggested reply: it clears an active assistant text selection, records a
 * suggestion_click event with the trimmed length, then submits the trimmed text as a streamed
 * message.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ui.viewmodel.AiChatViewModel

internal class SuggestionClickAction(
    private val selectionActive: Boolean,
    private val clearAssistantTextSelection: () -> Unit,
    private val viewModel: AiChatViewModel,
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (selectionActive) clearAssistantTextSelection()
        // Trimming once makes the logged length match the sent text; for example, "  hi " is sent
        // as "hi" and logged with length 2.
        val content = text.trim()
        logAiChatPageEvent(
            context = context,
            chatType = chatType,
            recordingServerId = recordingServerId,
            sessionId = activeSessionId,
            action = "suggestion_click",
            extras = mapOf("text_len" to content.length.toString())
        )
        viewModel.submitSend(content, null, bypassVoiceInputMode = true)
    }
}
