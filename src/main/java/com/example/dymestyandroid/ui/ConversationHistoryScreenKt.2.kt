/*
 * Draws a full-screen overlay for the conversation side sheet: a tappable scrim behind a panel
 * that slides in from the end edge. The scrim closes the sheet through dismissSideSheet, and the
 * panel hosts LiquidGlassSurface wrapping sideSheetBody. Every MutableState holder is owned by the
 * caller and passed through unchanged, so reads and writes inside the sheet body update the
 * caller's state directly. As an extension on AnimatedVisibilityScope, ConversationSideSheet can
 * only be called from inside an AnimatedVisibility content block.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.overlaySemi
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// The side sheet: a dimmed backdrop that dismisses it, and the animated panel
// that slides in from the end edge and holds the glass surface and the sheet body.
@OptIn(ExperimentalAnimationApi::class)
@Composable
private fun AnimatedVisibilityScope.ConversationSideSheet(
    onDismiss: () -> Unit,
    sheetWidth: Dp,
    isSheetOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    onNavigate: () -> Unit,
    navController: NavHostController,
    onNewChat: () -> Unit,
    isEditing: MutableState<Boolean>,
    scope: CoroutineScope,
    mutex: Mutex,
    context: Context,
    listState: LazyListState,
    draftText: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>,
    pendingDelete: MutableState<String?>,
    showRename: MutableState<Boolean>,
    focusManager: FocusManager,
    content: Function4<*, *, *, *, *>,
    isExpanded: MutableState<Boolean>
) {
    // with(util) below puts UiUtil's members in scope so the modifier chain can call
    // noRippleClick.
    val util = UiUtil
    // Box children draw in declaration order, so the scrim is drawn first and the panel is drawn
    // over it on the end side.
    Box(modifier = Modifier.fillMaxSize()) {
        // Scrim — tap the dimmed area to close the side drawer.
        Box(
            modifier = with(util) {
                // A tap passes onDismiss, isSheetOpen and selectedIds to dismissSideSheet, so
                // closing from the backdrop works on the same state the sheet body uses.
                Modifier
                    .fillMaxSize()
                    .background(overlaySemi)
                    .noRippleClick(
                        onClick = {
                            dismissSideSheet(onDismiss, isSheetOpen, selectedIds)
                        }
                    )
            }
        )
        // The drawer itself — anchored to the end edge and spanning the full height.
        transition.AnimatedVisibility(
            visible = { it == EnterExitState.Visible },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(sheetWidth)
                .fillMaxHeight(),
            enter = slideInHorizontally(initialOffsetX = { it }, animationSpec = tween(240)),
            exit = slideOutHorizontally(targetOffsetX = { it }, animationSpec = tween(220))
        ) {
            // The enclosing slide uses the panel's own width as its offset: with a 320dp
            // sheetWidth, the panel enters from 320dp past the end edge over 240 ms and leaves the
            // same way over 220 ms.
            LiquidGlassSurface(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(),
                cornerRadius = 20.dp
            ) {
                // The arguments go on in the order sideSheetBody declares them; content stays a
                // star-projected Function4, so its types are not checked here.
                sideSheetBody(onNavigate, navController, onNewChat, isSheetOpen, isEditing, selectedIds,
                    scope, mutex, context, listState, draftText, showDeleteDialog, pendingDelete,
                    showRename, focusManager, content, isExpanded)
            }
        }
    }
}
