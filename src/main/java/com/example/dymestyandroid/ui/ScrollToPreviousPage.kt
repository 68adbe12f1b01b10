/*
 * Animates a pager back one page from its current page.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
	pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
