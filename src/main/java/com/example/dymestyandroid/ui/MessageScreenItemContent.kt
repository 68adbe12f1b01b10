/*
 * Renders one row of the message list by index: it reads that row's DTO, derives the edit and
 * selection flags from shared state, and passes them to MessageItem along with remembered click
 * and long-press actions. The edit-mode, selection and dialog state holders are handed to those
 * actions, so row taps and this rendering work on the same state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.UserMessageDTO
import com.example.dymestyandroid.ui.viewmodel.MessageViewModel
import kotlinx.coroutines.CoroutineScope

/** 消息列表项 */
internal class MessageScreenItemContent(
    private val items: List<UserMessageDTO>,
    private val context: Context,
    private val viewModel: MessageViewModel,
    private val uid: Long,
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val editMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val summaryNotExistDialogResId: MutableState<Int?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the caller must pass an index taken from this same
        // list.
        val dto = items[i]
        // Reading .value during composition subscribes the row to edit-mode changes, so it
        // recomposes when the mode toggles.
        val editing = editMode.value
        // Selection is matched by DTO id, so rows that share an id show the same selected state.
        val selected = selectedIds.value.contains(dto.id)
        // 缓存 onClick / onLongClick，避免每次重组都生成新的 lambda
        val onClick = remember(dto, context, viewModel, uid, scope, navController, lazyItemScope) {
            MessageClickAction(
                dto, context, viewModel, uid, scope, navController, lazyItemScope,
                editMode, selectedIds, summaryNotExistDialogResId
            )
        }
        // Keyed only on dto, because the state holders it receives are the same objects for the
        // life of this instance.
        val onLongClick = remember(dto) {
            MessageLongPressAction(dto, editMode, selectedIds)
        }
        MessageItem(
            dto = dto,
            editMode = editing,
            selected = selected,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
}
