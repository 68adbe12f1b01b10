/*
 * Supplies pager page content, drawing the step at each page's index as a fixed-width card with
 * its step unit shown.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import com.example.dymestyandroid.support.UserGuideStepUi

internal class UserGuideCardsBodyPage(
    private val steps: List<UserGuideStepUi>,
    private val cardW: androidx.compose.ui.unit.Dp,
    private val pagerState: PagerState,
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // The active flag holds only while this page equals currentPage; steps needs an entry for
        // every page index.
        UserGuideStageCard(
            ui = steps[page],
            stepIndex = page,
            showStepUnit = true,
            width = cardW,
            isActivePage = page == pagerState.currentPage,
        )
    }
}
