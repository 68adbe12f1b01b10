/*
 * Adds two 40dp icon buttons to a row: one starts a new assistant chat and the other opens the
 * conversation history side sheet. The new-chat callback clears the shared input text, resets the
 * chat view model, refreshes the attachment tray state and blanks the resume keys in the saved
 * state handle. The history button only sets the side-sheet flag, which the caller owns and reacts
 * to.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.assistant.AssistantAttachmentTrayItem
import com.example.dymestyandroid.ui.theme.PrimaryColor
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

@Composable
internal fun RowScope.AssistantTopBarButtons(
    chatVm: AssistantChatViewModel,
    resumeHandle: SavedStateHandle?,
    inputText: MutableState<String>,
    attachmentTrayItems: MutableState<List<AssistantAttachmentTrayItem>>,
    canAddMoreAttachments: MutableState<Boolean>,
    showConversationHistorySideSheet: MutableState<Boolean>,
) {
    // Keyed on chatVm and resumeHandle, so the callback is rebuilt only when either changes; the
    // MutableState holders it writes are the ones captured when it was built.
    val onNewChat: () -> Unit = remember(chatVm, resumeHandle) {
        {
            inputText.value = ""
            chatVm.clearMessagesForNewChat()
            // Runs after the clear so the tray and the add-more flag are recomputed from chatVm's
            // new-chat state.
            refreshSelectedFilesUi(chatVm, attachmentTrayItems, canAddMoreAttachments)
            // With a null handle nothing is reset; otherwise each resume key is overwritten with a
            // blank string, false or 0L instead of being removed.
            resumeHandle?.let { sh ->
                sh["assistantResumeSessionId"] = ""
                sh["assistantResumeChatType"] = ""
                sh["assistantResumeSourceType"] = ""
                sh["assistantResumeWithoutCreate"] = false
                sh["assistantResumeAnchorMessageId"] = 0L
            }
        }
    }
    IconButton(
        onClick = onNewChat,
        modifier = Modifier.size(40.dp),
    ) {
        Icon(
            Icons.Outlined.AddCircleOutline,
            contentDescription = stringResource(R.string.assistant_new_chat_cd),
            tint = PrimaryColor,
            modifier = Modifier.size(22.dp),
        )
    }

    Spacer(modifier = Modifier.width(3.dp))

    // Unkeyed remember keeps one lambda for the lifetime of this composition.
    val onShowSideSheet: () -> Unit = remember {
        { showConversationHistorySideSheet.value = true }
    }
    IconButton(
        onClick = onShowSideSheet,
        modifier = Modifier.size(40.dp),
    ) {
        Icon(
            Icons.Default.Apps,
            contentDescription = stringResource(R.string.assistant_conversation_history_title),
            tint = PrimaryColor,
            modifier = Modifier.size(22.dp),
        )
    }
}
