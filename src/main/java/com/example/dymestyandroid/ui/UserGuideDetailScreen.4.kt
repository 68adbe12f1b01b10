/*
 * Lays out the user guide's card area inside a BoxWithConstraints, so it can read the available
 * maxWidth. A PagerState and a list of steps drive it. The pager shows one card per step.
 * state.currentPage then feeds the page dots, the arrow row, the page counter and the text of the
 * current step, so all of them redraw together when the user swipes. The arrows hand the caller's
 * coroutine scope and the same state to goToPreviousPage and goToNextPage, which closes the loop
 * back to the pager.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuideStepUi
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.UserGuideColors
import kotlin.collections.getOrNull
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope

// Body of the guide cards: the pager of steps, the page dots, the
// previous and next arrows, the page counter, and the text of the current step.
@Composable
private fun BoxWithConstraintsScope.UserGuideCardsBoxContent(
    state: PagerState,
    showNav: Boolean,
    list: List<UserGuideStepUi>,
    scope: CoroutineScope,
    navController: NavHostController,
) {
    // Cards never grow wider than the theme's maximum card width
    val cardWidth = minOf(UserGuideColors.cardMaxWidth, maxWidth)
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed gap above the pager, matching the gaps used between every later section.
        Spacer(Modifier.height(AppDimens.componentGap))

        // The pager is sized to cardWidth and the theme's card height, and each page is built from
        // the same list and width used below. That keeps the cards and the text under them
        // aligned.
        HorizontalPager(
            state = state,
            modifier = Modifier
                .width(cardWidth)
                .height(UserGuideColors.cardHeight),
        ) { page ->
            userGuideCardPage(list, cardWidth, state, page)
        }

        // When showNav is false, the dots and the arrow row are left out entirely, and only the
        // pager and the step text remain.
        if (showNav) {
            Spacer(Modifier.height(AppDimens.componentGap))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per step. The active dot is 18dp wide and the rest are 6dp, so with
                // CircleShape the active one draws as a pill. With 4 steps on page 2, the third
                // dot is the wide one.
                repeat(list.size) { index ->
                    val active = index == state.currentPage
                    Box(
                        modifier = Modifier
                            .height(6.dp)
                            .width(if (active) 18.dp else 6.dp)
                            .clip(CircleShape)
                            .background(
                                if (active) UserGuideColors.primary
                                else UserGuideColors.dotInactive,
                            ),
                    )
                }
            }
            Spacer(Modifier.height(AppDimens.componentGap))
            Row(
                modifier = Modifier.width(cardWidth),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first argument is true only when a page exists before the current one, so on
                // page 0 it is false.
                NavArrow(
                    state.currentPage > 0,
                    false,
                    { goToPreviousPage(scope, state) },
                )
                Spacer(Modifier.width(28.dp))
                // currentPage is zero-based, so it is shifted by one for display. Page index 2 of
                // a 5-step list passes 3 and 5 to the format string. The fixed 48dp width stops
                // the arrows from shifting as the digits change.
                Text(
                    text = stringResource(
                        R.string.guide_page_num,
                        state.currentPage + 1,
                        list.size,
                    ),
                    modifier = Modifier.width(48.dp),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    color = UserGuideColors.primary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.width(28.dp))
                // The first argument is true only while currentPage is below list.lastIndex, so on
                // the last step it is false.
                NavArrow(
                    state.currentPage < list.lastIndex,
                    true,
                    { goToNextPage(scope, state) },
                )
            }
        }

        // getOrNull gives null for an empty list or an out-of-range page, and the null-safe check
        // below then takes the else branch instead of throwing.
        val currentStep = list.getOrNull(state.currentPage)
        if (currentStep?.hasMedia == true) {
            Spacer(Modifier.height(AppDimens.componentGap))
            // weight(1f, fill = false) caps this column at the height left in the outer column
            // without stretching it. verticalScroll lets long step text scroll inside that space.
            Column(
                modifier = Modifier
                    .width(cardWidth)
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.guide_step_label, state.currentPage + 1),
                    modifier = Modifier.padding(bottom = 6.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 0.08.sp,
                    color = UserGuideColors.muted,
                )
                // Blank titles and bodies, including whitespace-only ones, are skipped so no empty
                // padded block appears.
                if (currentStep.title.isNotBlank()) {
                    Text(
                        text = currentStep.title,
                        modifier = Modifier.padding(bottom = 10.dp),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 28.sp,
                        color = UserGuideColors.primary,
                    )
                }
                if (currentStep.body.isNotBlank()) {
                    GuideMarkdown(
                        currentStep.body,
                        UserGuideColors.variant,
                    )
                }
                // Each action gets its own full-width button, 12dp apart. A step with no actions
                // shows none.
                for (action in currentStep.actions) {
                    GuideActionButton(
                        action,
                        navController,
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    )
                }
                Spacer(Modifier.height(AppDimens.componentGap))
            }
        } else {
            // Gives the bottom of the card area the same gap when no step text is shown.
            Spacer(Modifier.height(AppDimens.componentGap))
        }
    }
}
