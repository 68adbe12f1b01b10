/*
 * Copies an assistant bubble's full text to the clipboard, clears the text selection, shows a
 * short toast, then logs a copy event.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

/** 复制助手气泡正文并结束选区。 */
internal class CopyBubbleAction(
    private val clipboard: ClipboardManager,
    private val bubble: ChatBubbleUi,
    private val clearAssistantTextSelection: () -> Unit,
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String,
) : () -> Unit {
    override fun invoke() {
        // The whole bubble content is copied as a plain AnnotatedString, with no styling spans.
        clipboard.setText(AnnotatedString(bubble.content))
        clearAssistantTextSelection()
        ToastUtils.showShort(context, R.string.app_copied)
        // Only the text length is logged, as a string, never the copied text itself; role is
        // always assistant.
        logAiChatPageEvent(
            context,
            chatType,
            recordingServerId,
            activeSessionId,
            action = "message_copy",
            extras = mapOf(
                "role" to "assistant",
                "text_len" to bubble.content.length.toString(),
            ),
        )
    }
}
