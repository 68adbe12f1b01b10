/*
 * Builds the side-sheet panel that lists AI chat sessions: a header with a title, a body that
 * shows a loading bar, a placeholder or the session rows, and a bottom bar in edit mode for
 * deleting or renaming. All interaction state lives in MutableState objects handed in by the
 * caller. editMode, selectedIds, showDeleteConfirm and renameTarget are written here and read
 * again on recomposition, so the caller sees each change. Delete and rename only set a flag or a
 * target here, and acting on them is left to whoever holds those states.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.editModeDoneBackground
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary

/** Inner content composable for SideSheet animated content. */
internal class AiChatSessionsSideSheetAnimatedContent(
    private val sessions: List<com.example.dymestyandroid.api.SessionList>,
    private val editMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val loading: Boolean,
    private val listState: LazyListState,
    private val onOpenSession: (com.example.dymestyandroid.api.SessionList) -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val renameTarget: MutableState<com.example.dymestyandroid.api.SessionList?>
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside a block
     * that provides that receiver, such as AnimatedVisibility content.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Status-bar and navigation-bar insets are both padded so that neither the header nor the
        // bottom bar is drawn under the system bars.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .background(backgroundPrimary)
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title whatever width the edit buttons leave, and the
                // ellipsis keeps a long title from pushing those buttons off the row.
                androidx.compose.material3.Text(
                    text = stringResource(R.string.ai_chat_history_title),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 2.dp, end = 8.dp, top = 2.dp)
                )
                if (editMode.value) {
                    // The isNotEmpty check matters when the list is empty: 0 selected equals 0
                    // sessions, which would otherwise count as all selected and label the button
                    // as cancel.
                    val allSelected = selectedIds.value.size == sessions.size && sessions.isNotEmpty()
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier
                    ) {
                        // Toggles the whole selection. With three sessions and all three ids
                        // selected, a tap clears the set. Otherwise it replaces the selection with
                        // every session id, so any partial selection becomes a full one.
                        EditModeActionButton(
                            text = stringResource(if (allSelected) R.string.common_cancel else R.string.common_all),
                            backgroundColor = Color.White,
                            contentColor = textPrimary,
                            onClick = {
                                selectedIds.value =
                                    if (allSelected) emptySet() else sessions.map { it.sessionId }.toSet()
                            }
                        )
                        // Leaving edit mode also clears the selection, so the next time edit mode
                        // opens nothing is selected.
                        EditModeActionButton(
                            text = stringResource(R.string.common_done),
                            backgroundColor = editModeDoneBackground,
                            contentColor = Color.White,
                            onClick = {
                                editMode.value = false
                                selectedIds.value = emptySet()
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // The weighted box takes all height between the header and the footer, which keeps the
            // delete bar pinned to the bottom of the sheet.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // Loading is checked first, so the progress bar replaces the list even when
                    // sessions are already present.
                    loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            LinearProgressIndicator(
                                color = primaryBlue,
                                trackColor = rippleColor,
                                modifier = Modifier
                                    .width(120.dp)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                            )
                        }
                    }
                    // Reached only when not loading, and shows a single secondary text line in
                    // place of the rows.
                    sessions.isEmpty() -> {
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.ai_chat_session_untitled),
                            color = textSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(8.dp)
                        )
                    }
                    else -> {
                        // Rows are drawn by SessionListItemContent, which toggles the selection in
                        // edit mode and otherwise opens the tapped session.
                        SessionListItemContent(
                            items = sessions,
                            onOpenSession = { id -> sessions.firstOrNull { it.sessionId == id }?.let(onOpenSession) },
                            selectedIds = selectedIds,
                            editMode = editMode,
                        )
                    }
                }
            }

            if (editMode.value) {
                // The count comes straight from selectedIds, and the delete action only raises
                // showDeleteConfirm, so no session is removed in this class.
                EditModeSelectedDeleteBar(
                    selectedCount = selectedIds.value.size,
                    onDeleteClick = { showDeleteConfirm.value = true },
                    onEditClick = {
                        // Renaming only applies when exactly one session is selected
                        val id = selectedIds.value.singleOrNull()
                        if (id != null) {
                            // If the single selected id matches no current session, firstOrNull
                            // yields null and renameTarget is set to null.
                            renameTarget.value = sessions.firstOrNull { it.sessionId == id }
                        }
                    }
                )
            }
            // A fixed gap below the footer, kept whether or not edit mode is on.
            Spacer(Modifier.height(8.dp))
        }
    }
}
