/*
 * Draws a right-hand side sheet of recent RecordingEntity items inside an outer
 * animated-visibility scope. The sheet has a full-screen semi-transparent scrim and a fixed-width
 * panel pinned to the end edge. Every constructor value is passed straight through to the scrim's
 * click handler or to RecentSideSheetPanel, so the class holds no state of its own. The panel's
 * visibility follows expanded, while the scrim stays for as long as the enclosing scope keeps this
 * content shown.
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

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.theme.overlaySemi
import com.example.dymestyandroid.ui.utils.UiUtil

/** AnimatedVisibility 内：タップで閉じるオーバーレイと、右端からスライドするパネル。 */
private class RecentSideSheetAnimatedContent(
    private val onDismiss: () -> Unit,
    private val sheetWidthDp: Dp,
    private val expanded: Boolean,
    private val title: String,
    private val version: Int,
    private val recentItems: List<RecordingEntity>,
    private val onClickMore: () -> Unit,
    private val recentListLoading: Boolean,
    private val downloadProgress: Map<Long, Int>,
    private val durationCache: Map<Long, Long>,
    private val onClickItem: (RecordingEntity) -> Unit,
    private val onCloudDownloadClick: (RecordingEntity) -> Unit,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A zIndex of 100 lifts the whole sheet above its siblings; the panel gets 101 so it
        // always draws over the scrim.
        Box(Modifier.fillMaxSize().zIndex(100f)) {
            Box(
                with(UiUtil) {
                    // matchParentSize fills the outer box without changing how it is measured.
                    // Taps that reach the scrim call onDismiss with no ripple.
                    Modifier
                        .matchParentSize()
                        .background(overlaySemi)
                        .noRippleClick(onClick = onDismiss)
                },
            )
            // Both offset lambdas return fullWidth, so the panel starts and ends one full width to
            // the right of its resting place. For example, a 300dp sheet slides in from 300dp
            // beyond the end edge over 240 ms and leaves over 220 ms.
            AnimatedVisibility(
                visible = expanded,
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .width(sheetWidthDp)
                        .fillMaxHeight()
                        .zIndex(101f),
                enter =
                    slideInHorizontally(
                        animationSpec = tween(durationMillis = 240),
                    ) { fullWidth -> fullWidth },
                exit =
                    slideOutHorizontally(
                        animationSpec = tween(durationMillis = 220),
                    ) { fullWidth -> fullWidth },
            ) {
                // expanded is forwarded here as well as gating visibility, so the panel is
                // recomposed with false while its exit slide plays.
                RecentSideSheetPanel(
                    title = title,
                    expanded = expanded,
                    version = version,
                    recentItems = recentItems,
                    onClickMore = onClickMore,
                    recentListLoading = recentListLoading,
                    downloadProgress = downloadProgress,
                    durationCache = durationCache,
                    onClickItem = onClickItem,
                    onCloudDownloadClick = onCloudDownloadClick,
                )
            }
        }
    }
}
