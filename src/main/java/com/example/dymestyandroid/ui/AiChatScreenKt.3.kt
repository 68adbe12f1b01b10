/*
 * Draws a chat-session side sheet only while `expanded` is true, with its width set to 70% of the
 * screen width. Five remembered state holders (edit mode, selected ids, delete confirmation,
 * rename target and too-long-title notice) are created here. The same holders go both to the
 * dialogs and to the list helper, so all of them act on one shared state. A non-null rename target
 * opens the rename dialog. The delete dialog's confirm hands the current sessions and the
 * selection to a helper that receives `onDeleteSessions`.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.EditNameDialog
import com.example.dymestyandroid.ui.components.common.SimpleDialog

// Side sheet listing the chat sessions, with its rename, title-too-long and delete dialogs.
@Composable
private fun AiChatSessionsSideSheet(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    onDismiss: () -> Unit,
    sessions: kotlin.collections.List<SessionList>,
    loading: Boolean,
    onRenameSession: (SessionList, String) -> Unit,
    onDeleteSessions: (kotlin.collections.List<SessionList>) -> Unit,
    onOpenSession: (SessionList) -> Unit
) {
    // Nothing is composed while collapsed, so all remembered state below is dropped and starts
    // fresh the next time the sheet opens.
    if (expanded) {
        val configuration = LocalConfiguration.current
        // `screenWidthDp` is an Int, so multiplying by 0.7f gives a Float; a 360dp-wide screen
        // gives a 252.0dp sheet.
        val width = (configuration.screenWidthDp * 0.7f).dp
        val listState = rememberLazyListState()
        val editMode = remember { mutableStateOf(false) }
        // The ids live in an immutable Set, so repeated ids collapse and a change must assign a
        // new set for Compose to see it.
        val selectedIds = remember { mutableStateOf(emptySet<String>()) }
        val showDeleteDialog = remember { mutableStateOf(false) }
        // Null means no rename is in progress; any non-null session makes the rename dialog appear
        // below.
        val renameTarget = remember { mutableStateOf<SessionList?>(null) }
        val showTooLongDialog = remember { mutableStateOf(false) }

        // The effect is keyed on `sessions` as well as `expanded`, so a new session list also
        // restarts it and scrolls back to the first item.
        LaunchedEffect(expanded, sessions) {
            if (!expanded) {
                `AiChatSessionsSideSheet$exitEditMode`(editMode, selectedIds)
                `AiChatSessionsSideSheet$lambda$12`(renameTarget, null)
            } else {
                // Scroll failures are ignored
                runCatching { listState.scrollToItem(0) }
            }
        }

        // The target is read once into a local, so the dialog's initial name and its confirm
        // callback both refer to this same session.
        val renameSession = `AiChatSessionsSideSheet$lambda$11`(renameTarget)
        if (renameSession != null) {
            // Titles are capped at 80 characters in the field; the confirm helper also gets the
            // too-long flag holder and the rename target holder.
            EditNameDialog(
                show = true,
                title = stringResource(id = R.string.ai_chat_rename_session),
                initialName = renameSession.title,
                maxLength = 80,
                textFieldLabel = stringResource(id = R.string.ai_chat_rename_session_placeholder),
                confirmText = stringResource(id = R.string.file_confirm),
                cancelText = stringResource(id = R.string.common_cancel),
                onDismiss = { `AiChatSessionsSideSheet$lambda$12`(renameTarget, null) },
                onConfirm = { input ->
                    `AiChatSessionsSideSheet$lambda$17$1$0`(
                        onRenameSession,
                        renameSession,
                        showTooLongDialog,
                        renameTarget,
                        input
                    )
                }
            )
        }

        // The dialog is always composed and its visibility follows `showTooLongDialog`; dismissing
        // it writes false back to that holder.
        SimpleDialog(
            show = `AiChatSessionsSideSheet$lambda$14`(showTooLongDialog),
            onDismissRequest = { `AiChatSessionsSideSheet$lambda$15`(showTooLongDialog, false) },
            title = stringResource(id = R.string.ai_chat_session_title_too_long),
            confirmText = stringResource(id = R.string.file_confirm)
        )

        // The confirm lambda passes the state holders themselves rather than their values, so the
        // helper sees the selection as it is when the user confirms.
        ConfirmDialog(
            show = `AiChatSessionsSideSheet$lambda$8`(showDeleteDialog),
            onDismiss = { `AiChatSessionsSideSheet$lambda$9`(showDeleteDialog, false) },
            onConfirm = {
                `AiChatSessionsSideSheet$lambda$19$0`(
                    onDeleteSessions,
                    sessions,
                    selectedIds,
                    showDeleteDialog,
                    editMode
                )
            },
            title = stringResource(id = R.string.ai_chat_delete_session_title),
            message = stringResource(id = R.string.ai_chat_delete_session_confirm),
            confirmText = stringResource(id = R.string.file_confirm),
            dismissText = stringResource(id = R.string.common_cancel)
        )

        // Both the fade in and the fade out take 150 milliseconds.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(animationSpec = tween(durationMillis = 150)),
            exit = fadeOut(animationSpec = tween(durationMillis = 150))
        ) {
            // This helper gets the same holders as the dialogs, so changes it makes to edit mode,
            // the selection, the delete flag or the rename target also drive the dialogs above.
            `AiChatSessionsSideSheet$lambda$21`(
                modifier = modifier,
                onDismiss = onDismiss,
                width = width,
                expanded = expanded,
                editMode = editMode,
                selectedIds = selectedIds,
                sessions = sessions,
                loading = loading,
                listState = listState,
                onOpenSession = onOpenSession,
                showDeleteDialog = showDeleteDialog,
                renameTarget = renameTarget
            )
        }
    }
}
