/*
 * Draws a translation-history side sheet: a full-screen dimmed layer that calls onDismiss on any
 * tap, and a recent-recordings panel that slides in from the end edge. The class only holds the
 * values captured at construction and passes them through. The panel's visibility follows the
 * expanded flag, while the dimmed layer stays on screen for as long as invoke is composed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.ui.theme.overlaySemi
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Side sheet content: a dimmed overlay that dismisses on tap, and a panel
 * that slides in from the end edge while [expanded] is true.
 */
class TranslationHistorySideSheetContent(
    private val onDismiss: () -> Unit,
    private val sheetWidthDp: Dp,
    private val expanded: Boolean,
    private val title: String,
    private val version: Int,
    private val recentItems: List<TranslationHistoryItemDto>,
    private val onClickMore: () -> Unit,
    private val recentListLoading: Boolean,
    private val onClickItem: (TranslationHistoryItemDto) -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // zIndex 100 lifts the whole sheet above its sibling content in the same parent.
        Box(Modifier.fillMaxSize().zIndex(100f), contentAlignment = Alignment.TopStart) {
            // Brings UiUtil's noRippleClick extension into scope for the overlay modifier.
            with(UiUtil) {
                // It is declared before the panel and has a lower z-index, so taps on the panel
                // reach the panel, and taps anywhere else dismiss the sheet without a ripple.
                Box(
                    modifier = Modifier.matchParentSize().background(overlaySemi)
                        .noRippleClick(onClick = { onDismiss() })
                )
            }
            // The offset lambdas return the panel's full width. For example, a 300 dp panel starts
            // and ends 300 dp off the end edge, so it is entirely hidden at rest. It enters over
            // 240 ms and leaves over 220 ms.
            AnimatedVisibility(
                visible = expanded,
                modifier = Modifier.align(Alignment.CenterEnd).width(sheetWidthDp)
                    .fillMaxHeight().zIndex(101f),
                enter = slideInHorizontally(initialOffsetX = { it }, animationSpec = tween(240)),
                exit = slideOutHorizontally(targetOffsetX = { it }, animationSpec = tween(220))
            ) {
                // The expanded flag and version are also passed into the panel, so the panel can
                // react to them itself.
                RecentRecordingsSideSheetPanel(
                    title = title,
                    expanded = expanded,
                    version = version,
                    items = recentItems,
                    onClickMore = onClickMore,
                    loading = recentListLoading,
                    onClickItem = onClickItem,
                )
            }
        }
    }
}
