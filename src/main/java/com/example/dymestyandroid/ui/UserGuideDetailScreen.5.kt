/*
 * Renders the cards of a horizontally paged user guide. Each pager page wraps one step in a
 * fixed-size glass card, and each card keeps its own expanded flag that its content reads and
 * changes. Arrow buttons move the pager by launching animated scrolls to the neighbouring page.
 * Both arrows draw the same back icon, rotated for the forward direction and greyed out when
 * disabled.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuideStepUi
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.theme.UserGuideColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds one part of the UserGuideDetailScreen top-level functions: the pager page
// composable, the launch helpers for page scrolling, the navigation arrow, the guide stage card
// and the small read and write helpers for its expanded state.
// Used here, declared in other parts:
//   @Composable private fun UserGuideStageCardContent(ui: UserGuideStepUi, isActivePage: Boolean, state: MutableState<Boolean>, showStepKicker: Boolean, stepIndex: Int, scope: BoxScope)
@Composable
private fun PagerScope.userGuideCardsBodyPage(
	list: List<UserGuideStepUi>,
	stageW: Dp,
	pagerState: PagerState,
	pageIndex: Int,
) {
	// pageIndex must be a valid index into list. Only the page equal to pagerState.currentPage
	// gets isActivePage, so the flag follows currentPage rather than the page being dragged.
	UserGuideStageCard(
		ui = list[pageIndex],
		stepIndex = pageIndex,
		showStepUnit = true,
		width = stageW,
		isActivePage = pageIndex == pagerState.currentPage,
	)
}

/**
 * animateScrollToPage suspends, so it runs in its own coroutine. The target comes from currentPage
 * at launch time; for example, page 3 scrolls to 2.
 */
private fun launchFirstPageScroll(scope: CoroutineScope, state: PagerState) {
	scope.launch { state.animateScrollToPage(state.currentPage - 1) }
}
/**
 * This mirrors the backward scroll, so page 3 scrolls to 4.
 */
private fun launchSecondPageScroll(scope: CoroutineScope, state: PagerState) {
	scope.launch { state.animateScrollToPage(state.currentPage + 1) }
}

@Composable
private fun NavArrow(enabled: Boolean, mirrored: Boolean, onClick: () -> Unit) {
	// A disabled arrow is greyed here and also ignores taps through clickable(enabled).
	val tint = if (enabled) UserGuideColors.primary else UserGuideColors.navDisabled
	LiquidGlassSurface(
		modifier = Modifier
			.size(36.dp)
			.clickable(enabled = enabled, onClick = onClick),
		cornerRadius = 18.dp,
	) {
		Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
			// One drawable serves both directions: mirrored turns it 180 degrees about its centre
			// so the back arrow points forward.
			Image(
				painter = painterResource(id = R.drawable.ic_back),
				contentDescription = null,
				modifier = Modifier
					.size(20.dp)
					.graphicsLayer { rotationZ = if (mirrored) 180f else 0f },
				colorFilter = ColorFilter.tint(tint),
			)
		}
	}
}

@Composable
private fun UserGuideStageCard(
	ui: UserGuideStepUi,
	stepIndex: Int,
	showStepUnit: Boolean,
	width: Dp,
	isActivePage: Boolean,
) {
	// Keyed on sortOrder, so a card that starts showing a different step is expanded again. The
	// same step keeps its state across recompositions.
	val expanded = remember(ui.sortOrder) { mutableStateOf(true) }
	LiquidGlassSurface(
		modifier = Modifier
			.width(width)
			.height(UserGuideColors.cardHeight),
		cornerRadius = UserGuideColors.cardRadius,
	) {
		// This passes the surface's BoxScope so the content can align itself inside the card, and
		// it shares the expanded state with that content.
		UserGuideStageCardContent(
			ui = ui,
			isActivePage = isActivePage,
			state = expanded,
			showStepKicker = showStepUnit,
			stepIndex = stepIndex,
			scope = this,
		)
	}
}

/**
 * Reading state.value inside a composable subscribes the caller, so writeStageState triggers
 * recomposition of those readers.
 */
private fun readStageState(state: MutableState<Boolean>) = state.value
private fun writeStageState(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}
