/*
 * Handles a choice from a user message's menu and works as an (Int) -> Unit callback. Every choice
 * first hides the menu. Copy puts the bubble text on the clipboard, shows a toast and logs a
 * message_copy event. Edit fills the shared edit state, shows the dialog and logs that editing
 * started. Any other index only closes the menu.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils
import timber.log.Timber

class UserMessageMenuAction(
    private val clipboard: ClipboardManager,
    private val bubble: ChatBubbleUi,
    private val context: Context,
    private val userMenu: MutableState<Boolean>,
    private val chatTypeArg: String,
    private val recordingServerIdArg: Long,
    private val activeSessionId: String,
    private val editUserMessageId: MutableState<Long?>,
    private val editInitialText: MutableState<String>,
    private val editDialogVisible: MutableState<Boolean>
) : Function1<Int, Unit> {
    // Menu index 0 copies the message, index 1 opens the edit dialog.
    override operator fun invoke(idx: Int) {
        // The menu is hidden before the branch, so it closes even for an unknown index or an edit
        // with no message id.
        userMenu.value = false
        when (idx) {
            0 -> {
                clipboard.setText(AnnotatedString(bubble.content))
                ToastUtils.showShort(context, R.string.app_copied)
                // The logged extras carry only the role and the text length, not the text itself;
                // for example, a 12-character message logs text_len "12".
                logAiChatPageEvent(
                    context = context,
                    chatType = chatTypeArg,
                    recordingServerId = recordingServerIdArg,
                    sessionId = activeSessionId,
                    action = "message_copy",
                    extras = mapOf(
                        "role" to "user",
                        "text_len" to bubble.content.length.toString(),
                    ),
                )
            }
            1 -> {
                val messageId = bubble.messageId
                // Without a message id there is nothing to edit, so only a warning is logged and
                // the dialog stays hidden.
                if (messageId == null) {
                    Timber.tag("AiChatScreen").w("%s", context.getString(R.string.ai_chat_edit_need_message_id))
                } else {
                    // The id and initial text are set before the dialog becomes visible, so the
                    // dialog shows this message's content.
                    editUserMessageId.value = messageId
                    editInitialText.value = bubble.content
                    editDialogVisible.value = true
                    logAiChatPageEvent(
                        context = context,
                        chatType = chatTypeArg,
                        recordingServerId = recordingServerIdArg,
                        sessionId = activeSessionId,
                        action = "user_message_edit_start",
                    )
                }
            }
            else -> Unit
        }
    }
}
