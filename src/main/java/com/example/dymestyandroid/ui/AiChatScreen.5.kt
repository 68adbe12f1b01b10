/*
 * Shows a side drawer that lists AI chat sessions and supports selecting several of them in an
 * edit mode. The main composable keeps edit mode and the selected session ids in local remembered
 * state. It passes per-row flags and callbacks to the private row composable, which reports taps
 * and long presses back up. A long press on any row turns on edit mode and selects that row. While
 * edit mode is on, taps toggle selection instead of opening a session, the header shows select-all
 * or cancel plus done, and a bottom bar shows how many rows are selected.
 */
package com.example.dymestyandroid.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.EditModeActionButton
import com.example.dymestyandroid.ui.components.common.EditModeSelectedDeleteBar
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.editModeDoneBackground
import com.example.dymestyandroid.ui.components.common.editModeSelectedBg
import com.example.dymestyandroid.ui.components.common.editModeSelectionPrimary
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.secondaryBg
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.textTertiary

/** AI 会话历史抽屉 */
@SuppressLint("UnrememberedMutableState")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiChatSessionsSideSheet(
    sessions: List<SessionList>,
    loading: Boolean,
    open: Boolean,
    onClose: () -> Unit,
    selectedSessionId: String?,
    onToggleEditMode: (Boolean) -> Unit = {},
    onSessionClick: (SessionList) -> Unit,
    onNewSession: () -> Unit,
    onDeleteSession: (SessionList) -> Unit,
    sessionListState: LazyListState = rememberLazyListState(),
    userInfo: GetUserInfo? = null,
    onUserInfoClick: () -> Unit = {},
    onInviteClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    drawerCloseRequest: MutableState<Boolean> = remember { mutableStateOf(false) },
    onDeleteSelected: (List<SessionList>, Set<String>) -> Unit = { _, _ -> },
    deleteSelectedEnabled: Boolean = true,
    selectAllRequest: MutableState<Boolean>? = null,
    selectedSnapshot: MutableState<Set<String>>? = null
) {
    // Edit mode and selection live only in this composable's remembered state, so they survive
    // recomposition but reset when the drawer leaves composition.
    var editMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var selectAllRequested by remember { mutableStateOf(false) }
    var pendingDeleteSessions by remember { mutableStateOf(emptyList<SessionList>()) }

    // Clears the selection along with the flag, so entering edit mode again later never shows rows
    // still checked from an earlier pass.
    fun exitEditMode() {
        editMode = false
        selectedIds = emptySet()
        onToggleEditMode(false)
    }

    // Both status-bar and navigation-bar insets are applied, so the title and the bottom bar are
    // not drawn under the system bars.
    LiquidGlassSurface {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // 标题行（无分组 tab）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the title take whatever width the edit buttons leave, and it is
                // cut to one line with an ellipsis when space runs short.
                Text(
                    text = androidx.compose.ui.res.stringResource(R.string.ai_chat_history_title),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 2.dp, end = 8.dp, top = 2.dp),
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                if (editMode) {
                    // Compares counts only. For example, 3 sessions with 3 selected ids gives
                    // true, and the button reads cancel. The isNotEmpty check keeps an empty list
                    // with no selection (0 == 0) from counting as all selected.
                    val allSelected = selectedIds.size == sessions.size && sessions.isNotEmpty()
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AppDimens.buttonGap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // One button toggles both ways: when everything is selected it clears the
                        // set, otherwise it replaces the set with every current session id.
                        EditModeActionButton(
                            text = androidx.compose.ui.res.stringResource(if (allSelected) R.string.common_cancel else R.string.common_all),
                            backgroundColor = Color.White,
                            contentColor = textPrimary,
                            onClick = { selectedIds = if (allSelected) emptySet() else sessions.map { it.sessionId }.toSet() }
                        )
                        // Done leaves edit mode through exitEditMode, so the selection is dropped
                        // as well.
                        EditModeActionButton(
                            text = androidx.compose.ui.res.stringResource(R.string.common_done),
                            backgroundColor = editModeDoneBackground,
                            contentColor = Color.White,
                            onClick = { exitEditMode() }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // Weight 1f gives the list area all the height left over, which keeps the delete bar
            // and the final spacer pinned to the bottom of the column.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The branches are checked in order, so loading wins even when sessions are
                // already present. The empty-state text only appears once loading is false and the
                // list is empty.
                when {
                    loading -> {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Sized to a fixed 120 by 4 dp bar with rounded ends, centered in the
                            // list area.
                            LinearProgressIndicator(modifier = Modifier.width(120.dp).height(4.dp).clip(RoundedCornerShape(2.dp)), color = primaryBlue, trackColor = rippleColor)
                        }
                    }
                    sessions.isEmpty() -> {
                        Text(
                            text = androidx.compose.ui.res.stringResource(R.string.ai_chat_session_untitled),
                            modifier = Modifier.padding(8.dp),
                            color = textSecondary,
                            fontSize = 14.sp
                        )
                    }
                    else -> {
                        AppLazyColumn(
                            state = sessionListState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(AppDimens.componentGap)
                        ) {
                            // Rows are keyed by sessionId so that Compose keeps each row's state
                            // attached to the right session when the list changes. Ids must be
                            // unique, because lazy lists reject duplicate keys.
                            items(count = sessions.size, key = { sessions[it].sessionId }) { index ->
                                val session = sessions[index]
                                AiChatSessionItemDrawer(
                                    session = session,
                                    isSelected = selectedIds.contains(session.sessionId),
                                    isEditMode = editMode,
                                    onSessionClick = {
                                        if (editMode) selectedIds = if (selectedIds.contains(session.sessionId)) selectedIds - session.sessionId else selectedIds + session.sessionId
                                        else onSessionClick(session)
                                    },
                                    onLongPress = { editMode = true; selectedIds = selectedIds + session.sessionId; onToggleEditMode(true) }
                                )
                            }
                        }
                    }
                }
            }

            // The bar is only composed in edit mode, and its count is read from selectedIds on
            // each recomposition.
            if (editMode) {
                val selectedCount = selectedIds.size
                EditModeSelectedDeleteBar(
                    selectedCount = selectedCount,
                    onSelectAllRequest = { selectAllRequested = true; selectedIds = sessions.map { it.sessionId }.toSet() },
                    onDeleteClick = {
                        // 记录待删除的已选会话
                        pendingDeleteSessions = sessions.filter { it.sessionId in selectedIds }
                        onDeleteSelected(pendingDeleteSessions, selectedIds)
                    }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/** 会话列表项（编辑模式选中框 + 长按进入编辑） */
@Composable
private fun AiChatSessionItemDrawer(
    session: SessionList,
    isSelected: Boolean,
    isEditMode: Boolean,
    onSessionClick: () -> Unit,
    onLongPress: () -> Unit
) {
    // The title is recomputed only when session.title changes, so the regex is not rerun on every
    // recomposition. A null or empty title becomes an empty string.
    val formattedTitle = remember(session.title) {
        val raw = session.title?.takeIf { it.isNotEmpty() }
            ?: ""
        // 仅去除开头的多个 # 及紧随的空格（如 "### " "# "），不删普通 #
        Regex("^#+\\s+").replace(raw, "")
    }
    // The highlighted background needs both edit mode and selection, so a selected id never tints
    // a row outside edit mode.
    val cardBg = if (isEditMode && isSelected) editModeSelectedBg
    else secondaryBg
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(cardBg)
            .combinedClickable(
                indication = if (isEditMode) null else LocalIndication.current,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onSessionClick,
                onLongClick = onLongPress
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The check icon and its spacer are only added in edit mode. Outside edit mode the
            // title starts at the row's left padding.
            if (isEditMode) {
                Icon(
                    imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isSelected) editModeSelectionPrimary else textTertiary
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = formattedTitle,
                modifier = Modifier.weight(1f),
                color = if (isSelected) editModeSelectionPrimary else textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
            )
        }
    }
}
