/*
 * Renders the guide detail screen's card area and its floating close control. UserGuideCardsBody
 * branches on the step list: an empty list shows a muted message through CenterState, otherwise it
 * sizes cards from the width measured by BoxWithConstraints. UserGuideDetailFloatingClose pairs
 * the shared pill button with accent colors and a cross glyph.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuideStepUi
import com.example.dymestyandroid.ui.theme.UserGuideColors

/**
 * Shows an empty-state message when there are no steps, otherwise lays out the guide cards
 * inside a width-aware box backed by a pager state.
 */
@Composable
private fun UserGuideCardsBody(
    steps: List<UserGuideStepUi>,
    navController: NavHostController,
) {
    if (steps.isEmpty()) {
        CenterState(stringResource(R.string.guide_empty), UserGuideColors.muted)
        return
    }
    // pageCount is a lambda, so the remembered pager reads steps.size each time it asks.
    val pagerState = rememberPagerState(pageCount = { steps.size })
    val coroutineScope = rememberCoroutineScope()
    val multiStep = steps.size > 1

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(horizontal = UserGuideColors.horizontalInset),
    ) {
        // Card width is the measured width minus two insets, floored at 160dp; with maxWidth 180dp
        // and a 16dp inset, 148dp becomes 160dp.
        val cardW = (maxWidth - UserGuideColors.horizontalInset * 2).coerceAtLeast(160.dp)
        // Half the width left beside the card, less the edge peek, floored at zero; with maxWidth
        // 300dp and cardW 268dp, half the leftover is 16dp before the peek is taken off.
        val peekGap =
            if (multiStep) {
                ((maxWidth - cardW) / 2 - UserGuideColors.carouselEdgePeek).coerceAtLeast(0.dp)
            } else {
                // A single step has nothing to peek at, so no gap is kept.
                0.dp
            }
    }
}

@Composable
private fun CenterState(
    text: String,
    color: Color,
) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Small floating close on the guide detail screen, drawn with [HeaderPillIconButton].
 */
@Composable
private fun UserGuideDetailFloatingClose(onClick: () -> Unit) {
    HeaderPillIconButton(
        diameter = UserGuideColors.floatingCloseDiameter,
        containerColor = UserGuideColors.accent,
        ring = UserGuideColors.accentBright,
        onClick = onClick,
    ) {
        // The cross uses the screen background color so it stands out against the accent fill.
        HeaderGlyphCross(color = UserGuideColors.screenBackground)
    }
}
