/*
 * Renders the copy and edit context menu for a user chat bubble and applies the chosen item to
 * state shared with the chat screen. The caller owns the MutableState holders for visibility and
 * the anchor. Picking an item first hides the menu. Copy places the bubble text on the clipboard
 * and shows a toast. Edit fills in the message id and the initial text, then opens the edit
 * dialog. Both paths log a page event tagged with the chat type, the recording id and the active
 * session.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppBlurContextMenu
import com.example.dymestyandroid.utils.ToastUtils
import timber.log.Timber

internal class AiChatMenuContent(
    private val userMenu: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val bubble: ChatBubbleUi,
    private val context: Context,
    private val chatTypeArg: String,
    private val recordingServerIdArg: Long,
    private val activeSessionId: String,
    private val anchorBounds: MutableState<Rect>,
    private val editUserMessageId: MutableState<Long?>,
    private val editInitialText: MutableState<String>,
    private val editDialogVisible: MutableState<Boolean>,
) {
    /**
     * This must run inside composition because it reads string resources and the menu and anchor
     * state, so any change to those recomposes the menu.
     */
    @Composable
    operator fun invoke() {
        // 用户消息：用独立模糊菜单（复制 / 编辑）
        AppBlurContextMenu(
            expanded = userMenu.value,
            onDismissRequest = { userMenu.value = false },
            items = listOf(
                stringResource(R.string.ai_chat_menu_copy),
                stringResource(R.string.ai_chat_menu_edit),
            ),
            onItemClick = { which ->
                userMenu.value = false
                when (which) {
                    // Index 0 is the first entry of the items list, copy, so reordering the list
                    // would swap the actions.
                    0 -> {
                        clipboard.setText(AnnotatedString(bubble.content))
                        ToastUtils.showShort(context, R.string.app_copied)
                        // Only the length of the text is logged, never the text itself.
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
                        val id = bubble.messageId
                        // Without a message id there is nothing to edit, so only a warning is
                        // logged and the dialog stays closed.
                        if (id == null) {
                            Timber.tag("AiChatScreen").w("%s", context.getString(R.string.ai_chat_edit_need_message_id))
                        } else {
                            // The id and the text are set before the dialog is made visible, so
                            // the dialog reads them when it opens.
                            editUserMessageId.value = id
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
                }
            },
            anchorBounds = anchorBounds.value,
        )
    }
}
