/*
 * Shows one user guide by its id, backed by a UserGuideDetailViewModel that is built with the
 * Application and that id. The screen collects the view model's uiState and, on each emission,
 * picks one body: a network notice, a loading hint, a failure message, or the guide as an article
 * or as step cards. The page title comes from the loaded detail and otherwise from a string
 * resource. The back action pops the navigation stack.
 */
package com.example.dymestyandroid.ui

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuidePresentation
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.theme.UserGuideColors
import com.example.dymestyandroid.ui.viewmodel.UserGuideDetailViewModel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import com.example.dymestyandroid.support.UserGuideArticleBlock
import com.example.dymestyandroid.support.UserGuideDetailUi
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pageContentTopSpacing
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.coerceAtLeast
import com.example.dymestyandroid.support.UserGuideStepUi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import com.example.dymestyandroid.ui.theme.AppDimens
import kotlin.collections.getOrNull
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.draw.shadow
import com.example.dymestyandroid.support.UserGuideMediaUi
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.example.dymestyandroid.locale.startActivitySafely
import com.example.dymestyandroid.support.UserGuideActionUi
import com.example.dymestyandroid.support.UserGuideOpenAction
import com.example.dymestyandroid.support.UserGuideOpenUrlParser
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.halilibo.richtext.ui.material3.RichText
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.dymestyandroid.support.UserGuidePageCache
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import timber.log.Timber

private const val TAG_UG_VIDEO = "UserGuideVideo"

/** 单个换行（前后都不是换行符） */
private val SINGLE_NEWLINE_BREAKS = Regex("(?<!\\n)\\n(?!\\n)")

@Composable
fun UserGuideDetailScreen(controller: NavHostController, guideId: Long) {
    val context = LocalContext.current
    // Keyed on guideId so a new id gets a new factory, but viewModel() only calls the factory when
    // the store has no UserGuideDetailViewModel yet.
    val factory = remember(guideId) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Passing the applicationContext keeps the view model from holding on to the
                // Activity context.
                val app = context.applicationContext as Application
                return UserGuideDetailViewModel(app, guideId) as T
            }
        }
    }
    val vm: UserGuideDetailViewModel = viewModel(factory = factory)
    // Each new uiState value recomposes the screen, which re-runs the title and branch choice
    // below.
    val uiState by vm.uiState.collectAsState()

    val fallbackTitle = stringResource(R.string.home_user_guide)
    // A missing or blank title falls back, so a detail whose title is "  " shows the
    // home_user_guide string.
    val title = uiState.detail?.title?.takeIf { it.isNotBlank() } ?: fallbackTitle
    // The lambda is remembered per controller and ends in Unit because popBackStack returns a
    // Boolean that the () -> Unit type can't return.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack(); Unit } }

    PageScaffold(
        title = title,
        onBack = onBack,
        containerColor = Color.Transparent,
        horizontalPadding = UserGuideColors.horizontalInset,
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(inner),
            contentAlignment = Alignment.TopStart,
        ) {
            val detail = uiState.detail
            // Branch order matters: needNetworkFirst wins even when detail is loaded, loading
            // shows only while no detail exists so a reload keeps the old content, and a null
            // detail with loading false counts as a failure.
            when {
                uiState.needNetworkFirst -> {
                    CenterState(
                        text = stringResource(R.string.webview_support_need_network_first),
                        color = UserGuideColors.muted,
                    )
                }

                uiState.loading && detail == null -> {
                    CenterState(
                        text = stringResource(R.string.guide_loading),
                        color = UserGuideColors.muted,
                    )
                }

                detail == null -> {
                    CenterState(
                        text = stringResource(R.string.guide_load_failed),
                        color = UserGuideColors.error,
                    )
                }

                else -> {
                    // The when has no else, so adding a UserGuidePresentation value makes this
                    // fail to compile until it is handled.
                    when (detail.presentation) {
                        UserGuidePresentation.ARTICLE ->
                            UserGuideArticleBody(ui = detail, controller = controller)
                        UserGuidePresentation.STEPS ->
                            UserGuideCardsBody(steps = detail.steps, navController = controller)
                    }
                }
            }
        }
    }
}

/** 居中显示的状态提示文字 */
@Composable
private fun CenterState(text: String, color: Color) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The 64dp padding keeps long messages away from the screen edges while they stay
        // centered.
        Text(
            text = text,
            modifier = Modifier.padding(64.dp),
            color = color,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/*
 * Renders the detail page of a user guide article from a UserGuideDetailUi. The article's blocks
 * are drawn in list order inside one card, and each block variant maps to its own composable:
 * media, title text, markdown body, an icon-and-text row, or an action button. The
 * NavHostController is only handed to action blocks. Spacing between blocks comes from fixed
 * paddings on each block type, except titles, whose top padding depends on their position.
 */
// Lays out the article body as a lazy column holding one glass card with all article blocks.
@Composable
private fun UserGuideArticleBody(
    ui: UserGuideDetailUi,
    controller: NavHostController
) {
    // The LazyColumn mainly provides scrolling, since it has a single item. The side insets and
    // top spacing come from shared values, and the 28dp bottom padding keeps the card off the
    // bottom edge when scrolled to the end.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = UserGuideColors.horizontalInset,
            top = pageContentTopSpacing,
            end = UserGuideColors.horizontalInset,
            bottom = 28.dp
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Every block is in this one item, so the whole article is composed together rather than
        // lazily block by block.
        item {
            LiquidGlassSurface(
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = UserGuideColors.articleMaxWidth),
                UserGuideColors.cardRadius
            ) {
                // This inner padding frames all blocks. An empty articleBlocks list still draws a
                // card 52dp tall (24dp top plus 28dp bottom) with no content.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 28.dp)
                ) {
                    // The index is used only for titles. A title at index 0 gets no top padding
                    // because the card already adds 24dp above it, while a title at index 3 gets
                    // 20dp to separate it from the previous block.
                    ui.articleBlocks.forEachIndexed { index, block ->
                        when (block) {
                            is UserGuideArticleBlock.Media -> {
                                // Padding comes before clip, so the 12dp rounded corners apply to
                                // the image area, not the margins. The 360dp height cap with Fit
                                // scales tall media down while keeping its aspect ratio.
                                GuideMediaFill(
                                    block.media,
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp, bottom = 20.dp)
                                        .heightIn(max = 360.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                    ContentScale.Fit,
                                    false
                                )
                            }
                            is UserGuideArticleBlock.Title -> {
                                // The title uses a fixed 16sp size with a 24sp line height,
                                // regardless of its position.
                                Text(
                                    block.text,
                                    color = UserGuideColors.text,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 24.sp,
                                    modifier = Modifier.padding(top = if (index == 0) 0.dp else 20.dp, bottom = 10.dp)
                                )
                            }
                            is UserGuideArticleBlock.Body -> {
                                // Body text is rendered as markdown, and 12dp below it separates
                                // it from the next block.
                                GuideMarkdown(
                                    block.text,
                                    UserGuideColors.variant,
                                    modifier = Modifier.padding(bottom = 12.dp)
                                )
                            }
                            is UserGuideArticleBlock.IconTextRow -> {
                                // CenterVertically aligns the small icon with the middle of the
                                // text, even when the text wraps to several lines.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The icon is drawn in a fixed 18dp box, and Fit scales it to
                                    // fit inside that box.
                                    GuideMediaFill(
                                        block.icon,
                                        Modifier
                                            .size(18.dp)
                                            .clip(RoundedCornerShape(4.dp)),
                                        ContentScale.Fit,
                                        false,
                                        false
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    // weight(1f) gives the text all of the row width left after
                                    // the 18dp icon and the 12dp gap, so long text wraps instead
                                    // of pushing the icon out.
                                    GuideMarkdown(
                                        block.text,
                                        UserGuideColors.variant,
                                        Modifier.weight(1f),
                                        14.sp,
                                        22.sp
                                    )
                                }
                            }
                            is UserGuideArticleBlock.Action -> {
                                // The controller is passed through so the button can navigate, and
                                // 16dp top padding sets it apart from the block above.
                                GuideActionButton(
                                    block.action,
                                    controller,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 16.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders the guide detail screen's card area and its floating close control. UserGuideCardsBody
 * branches on the step list: an empty list shows a muted message through CenterState, otherwise it
 * sizes cards from the width measured by BoxWithConstraints. UserGuideDetailFloatingClose pairs
 * the shared pill button with accent colors and a cross glyph.
 */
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
        UserGuideCardsBoxContent(pagerState, multiStep, steps, coroutineScope, navController)
    }
}

/*
 * Lays out the user guide's card area inside a BoxWithConstraints, so it can read the available
 * maxWidth. A PagerState and a list of steps drive it. The pager shows one card per step.
 * state.currentPage then feeds the page dots, the arrow row, the page counter and the text of the
 * current step, so all of them redraw together when the user swipes. The arrows hand the caller's
 * coroutine scope and the same state to goToPreviousPage and goToNextPage, which closes the loop
 * back to the pager.
 */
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
            userGuideCardsBodyPage(list, cardWidth, state, page)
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
                    { launchFirstPageScroll(scope, state) },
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
                    { launchSecondPageScroll(scope, state) },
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

/*
 * Renders the cards of a horizontally paged user guide. Each pager page wraps one step in a
 * fixed-size glass card, and each card keeps its own expanded flag that its content reads and
 * changes. Arrow buttons move the pager by launching animated scrolls to the neighbouring page.
 * Both arrows draw the same back icon, rotated for the forward direction and greyed out when
 * disabled.
 */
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
internal fun UserGuideStageCard(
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
			isActive = isActivePage,
			state = expanded,
			showStepLabel = showStepUnit,
			index = stepIndex,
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

/*
 * Draws the body of one user-guide stage card. It shows either that stage's media or, when there
 * is none, its scrollable text. The caller passes in a shared boolean state that says which of two
 * media (app or glasses) fills the card; false means the glasses media is primary. Tapping the
 * corner thumbnail flips that state, which swaps which media is primary and which is the
 * thumbnail. The active flag reaches only the primary media, and the index only sets the visible
 * step number.
 */
// This file is part of the UserGuideDetailScreen top-level declarations. It holds the
// content of a guide stage card: media that can be swapped between the app and the
// glasses, a tap-to-switch label, and the step label, title and body text.
//
// Members used here, declared elsewhere in the file:
//   private fun readStageState(state: MutableState<Boolean>): Boolean
//   private fun writeStageState(state: MutableState<Boolean>, swapped: Boolean)
//   internal fun GuideMarkdown(text: String, color: Color, modifier: Modifier, fontSize: TextUnit, lineHeight: TextUnit)
//   internal fun GuideMediaFill(media: UserGuideMediaUi, modifier: Modifier, contentScale: ContentScale, autoplay: Boolean, waitForScroll: Boolean, isActive: Boolean)

@Composable
private fun BoxScope.UserGuideStageCardContent(
    ui: UserGuideStepUi,
    isActive: Boolean,
    state: MutableState<Boolean>,
    showStepLabel: Boolean,
    index: Int
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The media branch and the text branch exclude each other, so a stage with media never
        // shows its title, body or step label here.
        if (ui.hasMedia) {
            // Main media follows the current selection, falling back to whichever media exists
            val primary: UserGuideMediaUi? = if (readStageState(state)) {
                // Example: with both media present and the state true, the app media fills the
                // card and the glasses media becomes the thumbnail; with only glasses media, the
                // glasses media is primary whatever the state.
                ui.appMedia ?: ui.glassesMedia
            } else {
                ui.glassesMedia ?: ui.appMedia
            }
            // The other media is shown as a small thumbnail only when both exist
            val overlay: UserGuideMediaUi? = if (ui.appMedia != null && ui.glassesMedia != null) {
                if (readStageState(state)) ui.glassesMedia else ui.appMedia
            } else {
                null
            }
            // Full-size media uses Fit, so the whole frame stays visible, letterboxed if needed,
            // rather than cropped.
            if (primary != null) {
                GuideMediaFill(
                    primary,
                    Modifier.fillMaxSize(),
                    ContentScale.Fit,
                    false,
                    autoPlayVideo = isActive
                )
            }
            // The badge is chosen by comparing URLs rather than by which branch was taken, so it
            // appears whenever the primary media's URL matches the glasses media's URL.
            if (ui.glassesMedia != null && primary?.url == ui.glassesMedia.url) {
                LiquidGlassSurface(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(14.dp),
                    8.dp
                ) {
                    Text(
                        text = "Glasses",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 10.sp
                    )
                }
            }
            // The overlay is null unless both media exist, so the swap control only appears when
            // there is something to swap to.
            if (overlay != null) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .width(92.dp)
                        .shadow(8.dp, RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        .background(UserGuideColors.surface)
                        .border(2.dp, Color.White, RoundedCornerShape(12.dp))
                        .clickable {
                            // The current value is read when the tap happens and written back
                            // inverted, so each tap alternates the primary media; because the
                            // state is passed in from outside, the choice lives with the caller
                            // rather than inside this composable.
                            writeStageState(state, !readStageState(state))
                        }
                ) {
                    // The thumbnail always gets isActive false, so only the primary media ever
                    // receives the card's active flag; Crop fills the fixed 64dp-high strip
                    // instead of letterboxing it.
                    GuideMediaFill(
                        overlay,
                        Modifier.fillMaxWidth().height(64.dp),
                        ContentScale.Crop,
                        false,
                        autoPlayVideo = false
                    )
                    Text(
                        text = stringResource(R.string.guide_tap_to_switch) + " \u21c4",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(UserGuideColors.primary)
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 12.sp
                    )
                }
            }
        } else {
            // The text column has its own scroll state, so a long body scrolls inside the fixed
            // card area instead of being clipped.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 22.dp)
            ) {
                if (showStepLabel) {
                    // The index is zero-based, so index 0 is shown as step 1 through the string
                    // resource's format argument.
                    Text(
                        text = stringResource(R.string.guide_step_label, index + 1),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = UserGuideColors.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                        letterSpacing = 0.08.sp
                    )
                }
                // Blank titles and bodies are skipped entirely, so their bottom padding does not
                // leave empty gaps.
                if (ui.title.isNotBlank()) {
                    Text(
                        text = ui.title,
                        modifier = Modifier.padding(bottom = 10.dp),
                        color = UserGuideColors.primary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 28.sp
                    )
                }
                if (ui.body.isNotBlank()) {
                    // The body is passed to the markdown renderer instead of a plain Text, so its
                    // formatting is rendered rather than shown as raw characters.
                    GuideMarkdown(ui.body, UserGuideColors.variant)
                }
            }
        }
    }
}

/*
 * Renders user-guide content: a Markdown block whose single line breaks become hard breaks, and a
 * tappable button that opens a guide link. A tap goes from GuideActionButton to dispatchGuideJump,
 * which resolves the url and type into an action. That action then navigates to the in-app webview
 * route or hands the link to an external ACTION_VIEW intent.
 */
/**
 * 跳转按钮：展示 action.label（为空时展示 url），点击后按类型分发跳转。
 */
@Composable
internal fun GuideActionButton(
    ui: UserGuideActionUi,
    controller: NavHostController,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on controller, context and ui, so the click lambda is rebuilt only when one of them
    // changes and otherwise survives recomposition.
    val onClick: () -> Unit = remember(controller, context, ui) {
        {
            dispatchGuideJump(
                navController = controller,
                context = context,
                url = ui.url,
                type = ui.type,
                title = ui.label,
            )
        }
    }
    // A blank label (empty or whitespace only) falls back to showing the raw url, so the button
    // never renders without text.
    Text(
        text = ui.label.takeIf { it.isNotBlank() } ?: ui.url,
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(UserGuideColors.primary)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth(),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

private fun dispatchGuideJump(
    navController: NavHostController,
    context: Context,
    url: String,
    type: String,
    title: String,
) {
    // A blank type is replaced by "system-webview" before resolving, so the parser always receives
    // a non-blank type.
    val action = UserGuideOpenUrlParser.resolve(url, type.ifBlank { "system-webview" })
    when (action) {
        is UserGuideOpenAction.LoadInAppWebView -> {
            // A blank title becomes a single space, so the title query value is never empty.
            // URLEncoder form-encodes it, turning that space into "+".
            val encodedTitle = URLEncoder.encode(
                title.ifBlank { " " },
                StandardCharsets.UTF_8.name(),
            )
            // Escapes characters such as "&", "?" and "=" so the target url stays a single query
            // value and cannot split the route's parameters.
            val encodedUrl = Uri.encode(action.url)
            navController.navigate("webview?title=$encodedTitle&url=$encodedUrl")
        }
        is UserGuideOpenAction.OpenSystemBrowser -> {
            // FLAG_ACTIVITY_NEW_TASK lets the intent start even when context is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivitySafely(intent)
        }
        UserGuideOpenAction.Ignore -> {
            // Even when the parser ignores the link, a url starting with "http" (which also
            // matches "https") is still opened externally; anything else does nothing.
            if (url.startsWith("http")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivitySafely(intent)
            }
        }
    }
}

// 只把"单个换行"升级为换行（追加两个半角空格 + \n）；空行（多个换行）保持原样（仍是段落分隔）。
// 用 regex 一次性匹配 \n\n+ 之外的独立 \n，把它们统一后处理替换（SINGLE_NEWLINE_BREAKS, declared at the top of this file）。

fun enableGuideMarkdownBreaks(text: String): String {
    if (text.isEmpty()) return text
    // 没有换行就原样返回（避免无意义分配）
    if ('\n' !in text && '\r' !in text) return text
    // CRLF is handled first so "\r\n" becomes one "\n" rather than two. For example, "a\r\nb"
    // becomes "a\nb", and then "a  \nb".
    val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
    // Each lone "\n" gets two trailing spaces, a Markdown hard break, while runs like "a\n\nb"
    // match nothing and stay paragraph breaks.
    return SINGLE_NEWLINE_BREAKS.replace(normalized, "  \n")
}

@Composable
internal fun GuideMarkdown(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 24.sp,
) {
    // Sets the default color, size and line height that the RichText content inherits.
    ProvideTextStyle(
        value = TextStyle(
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
        ),
    ) {
        RichText(modifier = modifier.fillMaxWidth()) {
            AiChatMarkdown(enableGuideMarkdownBreaks(text), false)
        }
    }
}

/*
 * Shows one user-guide media item in Compose, first asking UserGuidePageCache whether a cached
 * file exists for its URL. That answer sets both the URL given to the video player or image loader
 * and whether a successful remote image load should schedule caching. Videos go to
 * GuideVideoPlayer, with a MIME hint only for local files. Images go through a Coil request.
 */
// Draws a guide's media, as a video player for videos and as an image otherwise, loading it from
// the local cache when available and from the remote URL otherwise.
@Composable
internal fun GuideMediaFill(
    media: UserGuideMediaUi,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    showController: Boolean = false,
    autoPlayVideo: Boolean = true,
    playVideo: Boolean = autoPlayVideo,
) {
    val context = LocalContext.current
    // The lookup is remembered per media.url, so a file cached later is only used once the URL
    // changes or this composable re-enters composition.
    val source = remember(media.url) {
        UserGuidePageCache.resolveMediaForDisplay(context, media.url)
    }
    val isRemote = source is UserGuidePageCache.MediaDisplaySource.Remote
    val displayUrl = when (source) {
        is UserGuidePageCache.MediaDisplaySource.Local -> Uri.fromFile(source.file).toString()
        is UserGuidePageCache.MediaDisplaySource.Remote -> source.url
    }
    // Local files get a MIME hint, and a blank or generic type falls back. For example,
    // "application/octet-stream" becomes "video/mp4". Remote sources pass null.
    val videoMimeHint = when (source) {
        is UserGuidePageCache.MediaDisplaySource.Local ->
            source.mimeType.takeIf { it.isNotBlank() && !it.equals("application/octet-stream", ignoreCase = true) }
                ?: "video/mp4"
        else -> null
    }
    if (media.isVideo()) {
        // When playback is off, only the background box is drawn, so the slot keeps its size
        // without creating a player.
        if (!playVideo) {
            Box(modifier = modifier.background(UserGuideColors.surface))
            return
        }
        // The last argument is the original URL for remote sources and null for local ones.
        GuideVideoPlayer(
            displayUrl,
            videoMimeHint,
            modifier.background(UserGuideColors.surface),
            autoPlayVideo,
            showController,
            media.url.takeIf { isRemote },
        )
    } else {
        // isRemote is a key so the request, and whether it carries the caching listener, is
        // rebuilt when the source changes.
        val imageRequest = remember(displayUrl, media.url, isRemote) {
            ImageRequest.Builder(context)
                .data(displayUrl)
                .crossfade(true)
                .apply {
                    if (isRemote) {
                        // Only remote images schedule caching, and only after a successful load.
                        // Load errors are ignored.
                        listener(
                            onSuccess = { _, _ ->
                                UserGuidePageCache.scheduleCacheAfterDisplay(context, media.url)
                            },
                            onError = { _, _ -> },
                        )
                    }
                }
                .build()
        }
        AsyncImage(
            model = imageRequest,
            contentDescription = null,
            modifier = modifier.background(UserGuideColors.surface),
            contentScale = contentScale,
        )
    }
}

/*
 * Shows a guide video in a looping ExoPlayer hosted inside a Compose AndroidView, with sound on
 * only when the controller is shown. The player is rebuilt whenever url or mimeType change, and
 * each player is released when its effect is disposed. When cacheRemoteUrl is given, it is passed
 * to UserGuidePageCache.scheduleCacheAfterDisplay at most once: either after playback has been
 * ready for 1.5 seconds, or at disposal if that never happened. The polling effect and the dispose
 * effect share one AtomicReference, which decides which of them does it.
 */
@Composable
private fun GuideVideoPlayer(
    url: String,
    mimeType: String? = null,
    modifier: Modifier = Modifier,
    autoPlay: Boolean = true,
    showController: Boolean = false,
    cacheRemoteUrl: String? = null
) {
    val context = LocalContext.current
    // The application context, not the composition's, is what gets passed to the cache scheduler,
    // including from onDispose.
    val appCtx = remember(context) { context.applicationContext }

    // Holds the URL still waiting to be cached. Because getAndSet(null) is atomic, the first of
    // the ready poll or disposal to call it gets the URL and the other gets null.
    val pendingDiskCache = remember(cacheRemoteUrl) {
        AtomicReference<String?>(cacheRemoteUrl)
    }
    // Only url and mimeType are keys, so later changes to autoPlay or showController do not
    // rebuild the player, and the volume keeps the value chosen at creation.
    val player = remember(url, mimeType) {
        ExoPlayer.Builder(context).build().apply {
            val item = MediaItem.Builder()
                .setUri(Uri.parse(url))
                .apply {
                    var mt = mimeType?.takeIf { it.isNotBlank() }
                    if (mt == null && url.startsWith("file:", ignoreCase = true)) {
                        mt = "video/mp4"
                    }
                    if (mt != null) {
                        setMimeType(mt)
                    }
                }
                .build()
            setMediaItem(item)
            repeatMode = Player.REPEAT_MODE_ALL
            volume = if (showController) 1f else 0f
            addListener(
                object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        Timber.tag("UserGuideVideo").w(error, "%s", "playback error url=$url mime=$mimeType")
                    }
                }
            )
            prepare()
            playWhenReady = autoPlay
        }
    }
    LaunchedEffect(autoPlay, player) {
        player.playWhenReady = autoPlay
        if (autoPlay && player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
            player.play()
        }
    }
    // Waits until the video is ready and has been shown briefly before caching it to disk.
    LaunchedEffect(player, cacheRemoteUrl) {
        cacheRemoteUrl ?: return@LaunchedEffect
        while (true) {
            // Polls every 100 ms. Once the player is READY, it waits 1500 ms and then takes the
            // pending URL. A player error stops the polling without clearing the URL, so disposal
            // still schedules the cache.
            if (player.playbackState == Player.STATE_READY) {
                delay(1500)
                pendingDiskCache.getAndSet(null)?.let { UserGuidePageCache.scheduleCacheAfterDisplay(appCtx, it) }
                return@LaunchedEffect
            }
            if (player.playerError != null) {
                return@LaunchedEffect
            }
            delay(100)
        }
    }
    DisposableEffect(player, cacheRemoteUrl) {
        onDispose {
            // If the ready poll already took the URL, pending is null here, and nothing is
            // scheduled a second time.
            val pending = pendingDiskCache.getAndSet(null)
            player.release()
            pending?.let { UserGuidePageCache.scheduleCacheAfterDisplay(appCtx, it) }
        }
    }
    AndroidView(
        factory = { ctx: Context ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.user_guide_player_view, null, false) as PlayerView
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            view.useController = showController
            view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            // White fallback so the shutter never shows black.
            view.setShutterBackgroundColor(android.graphics.Color.WHITE)
            view.setBackgroundColor(android.graphics.Color.WHITE)
            view.player = player
            view.setOnClickListener {
                // Tapping toggles play and pause only when there is no controller; otherwise this
                // click handler does nothing.
                if (!showController) {
                    val current = view.player ?: return@setOnClickListener
                    if (current.isPlaying) {
                        current.pause()
                    } else {
                        current.play()
                    }
                }
            }
            view
        },
        modifier = modifier,
        update = {
            it.useController = showController
            it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            if (it.player !== player) {
                // The update block runs on recomposition. When a new url or mimeType creates a new
                // player, the existing view is rebound to it rather than inflated again.
                it.player = player
            }
        }
    )
}
