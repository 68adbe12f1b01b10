/*
 * Copies an assistant bubble's content to the clipboard, clears the text selection, shows a short
 * toast and records a message_copy event.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

internal class CopyMessageAction(
    private val clipboard: ClipboardManager,
    private val bubble: ChatBubbleUi,
    private val clearAssistantTextSelection: () -> Unit,
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String
) : () -> Unit {
    override fun invoke() {
        // This reads bubble.content as it was captured at construction, so the instance has to be
        // rebuilt whenever the bubble changes.
        clipboard.setText(AnnotatedString(bubble.content))
        clearAssistantTextSelection()
        ToastUtils.showShort(context, R.string.app_copied)
        // The role is always logged as the fixed string assistant, whatever bubble.role holds.
        logAiChatPageEvent(
            context = context,
            chatType = chatType,
            recordingServerId = recordingServerId,
            sessionId = activeSessionId,
            action = "message_copy",
            extras = mapOf("role" to "assistant", "text_len" to bubble.content.length.toString())
        )
    }
}
