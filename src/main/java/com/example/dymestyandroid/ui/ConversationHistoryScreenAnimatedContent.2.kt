/*
 * Draws a full-screen semi-transparent backdrop with a side sheet that slides in from the right
 * edge, inside an AnimatedVisibilityScope supplied by the caller. The class holds only the state
 * and callbacks it forwards: a tap on the backdrop runs the dismiss lambda, and everything else
 * goes unchanged to ConversationHistorySheetContent. The sheet's visibility follows the parent's
 * transition, so Content must be called as an extension on an AnimatedVisibilityScope.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.ui.theme.overlaySemi
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Slide content with backdrop. */
private class ConversationHistoryScreenAnimatedContent(
    private val dismissSideSheetBase: () -> Any,
    private val sheetWidthDp: Float,
    private val editMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
    private val onOpenSettings: () -> Unit,
    private val navController: NavHostController,
    private val onDismissRequest: () -> Unit,
    private val records: MutableState<List<AiConversationHistoryItemResp>>,
    private val scope: CoroutineScope,
    private val loadMutex: Mutex,
    private val ctx: Context,
    private val listState: LazyListState,
    private val isRefreshing: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val onOpenConversation: (String, String, String, Long) -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    /**
     * Must be invoked from an AnimatedVisibility content block, because the sheet's slide is
     * driven by that scope's transition.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Keyed on dismissSideSheetBase, so the click lambda keeps its identity across
        // recompositions and is rebuilt only when the base callback changes; editMode and
        // selectedKeys are passed along with it to dismissSideSheet.
        val dismissSideSheet = remember(dismissSideSheetBase) {
            { dismissSideSheet(dismissSideSheetBase, editMode, selectedKeys) }
        }
        // Children stack in declaration order, so the backdrop is drawn first and the sheet is
        // drawn above it, taking its own touches instead of the backdrop.
        Box(Modifier.fillMaxSize()) {
            Box(
                with(UiUtil) {
                    // The chain is built inside with(UiUtil) because noRippleClick comes from
                    // UiUtil; a tap anywhere outside the sheet dismisses it.
                    Modifier
                        .fillMaxSize()
                        .background(overlaySemi)
                        .noRippleClick(onClick = dismissSideSheet)
                }
            )
            // Child animation on the parent transition, visible while the parent is Visible. The
            // slide offset is the full width, so a 300 dp sheet starts 300 dp to the right, fully
            // off-screen. It enters over 240 ms and leaves over 220 ms.
            transition.AnimatedVisibility(
                visible = { it == EnterExitState.Visible },
                modifier = Modifier.align(Alignment.CenterEnd).width(sheetWidthDp.dp).fillMaxHeight(),
                enter = slideInHorizontally(tween(240)) { it },
                exit = slideOutHorizontally(tween(220)) { it }
            ) {
                ConversationHistorySheetContent(
                    onOpenSettings,
                    navController,
                    onDismissRequest,
                    editMode,
                    records,
                    selectedKeys,
                    scope,
                    loadMutex,
                    ctx,
                    listState,
                    isRefreshing,
                    currentPage,
                    hasMore,
                    isLoading,
                    focusManager,
                    onOpenConversation,
                    showDeleteConfirm,
                )
            }
        }
    }
}
