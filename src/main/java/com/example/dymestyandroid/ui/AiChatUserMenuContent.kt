/*
 * Shows the copy/edit context menu for a user chat bubble, rendered by calling the instance like a
 * function. Both userMenuState and anchorBounds are read during composition, so writing either one
 * recomposes the menu. Dismissal and item clicks go to CloseUserMenu and UserMessageMenuAction,
 * which get the same state holders as this class, so they act on state shared with the caller.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppBlurContextMenu

/** 用户气泡的复制/编辑菜单。 */
internal class AiChatUserMenuContent(
    private val userMenuState: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val bubble: ChatBubbleUi,
    private val context: Context,
    private val chatType: String,
    private val recordingServerId: Long,
    private val activeSessionId: String,
    private val anchorBounds: MutableState<Rect>,
    private val editUserMessageIdState: MutableState<Long?>,
    private val editInitialTextState: MutableState<String>,
    private val editDialogVisibleState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Labels are resolved from string resources on every composition and passed as a new list,
        // with copy first and edit second.
        AppBlurContextMenu(
            expanded = userMenuState.value,
            onDismissRequest = remember(userMenuState) { CloseUserMenu(userMenuState) },
            items = listOf(stringResource(R.string.ai_chat_menu_copy), stringResource(R.string.ai_chat_menu_edit)),
            onItemClick = remember(
                userMenuState,
                clipboard,
                bubble,
                context,
                chatType,
                recordingServerId,
                activeSessionId,
            ) {
                // remember keeps one handler across recompositions and builds a new one only when
                // one of the seven listed keys changes.
                UserMessageMenuAction(
                    clipboard,
                    bubble,
                    context,
                    userMenuState,
                    chatType,
                    recordingServerId,
                    activeSessionId,
                    editUserMessageIdState,
                    editInitialTextState,
                    editDialogVisibleState,
                )
            },
            anchorBounds = anchorBounds.value,
        )
    }
}
