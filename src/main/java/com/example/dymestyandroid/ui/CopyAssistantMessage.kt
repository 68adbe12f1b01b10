/*
 * Copies an assistant message's text to the clipboard, shows a short confirmation toast, then logs
 * a copy event.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

private class CopyAssistantMessage(
    private val clipboard: ClipboardManager,
    private val msg: ChatMessage,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.text))
        ToastUtils.showShort(context, R.string.app_copied)
        // The event records only the role and the text length as a string, never the copied text
        // itself.
        logAssistantEvent(
            context,
            "message_copy",
            1,
            mapOf("role" to "assistant", "text_len" to msg.text.length.toString()),
        )
    }
}
