/*
 * Holds a helper that animates a pager one page past its current page.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.pager.PagerState

/** 以动画滚动到下一页。 */
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
