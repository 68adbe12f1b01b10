/*
 * Shows a searchable, category-filtered guide list whose state comes entirely from
 * UserGuideListViewModel.uiState. Keyword edits and chip taps go back to the view model, and each
 * new emitted state recomposes the screen. A chain of checks picks either a status message or the
 * list. The list comes from buildListSections, which groups the flat item list by category into
 * titled sections and is recomputed only when items, categories or the selected category change.
 * Row taps are passed, along with the composition's coroutine scope and the nav controller, to
 * handleUserGuideListItemClick.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.support.UserGuideUrls
import com.example.dymestyandroid.support.UserGuideRepository
import com.example.dymestyandroid.locale.LocaleManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.support.UserGuideCategory
import com.example.dymestyandroid.support.UserGuideListItem
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.UserGuideColors
import com.example.dymestyandroid.ui.viewmodel.UserGuideListViewModel

@Composable
fun UserGuideListScreen(navController: NavHostController) {
    val viewModel: UserGuideListViewModel = viewModel()
    // The `by` delegate reads the latest emitted state, so any change to keyword, categories,
    // items, loading or error recomposes this screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The scope is tied to this composition and is cancelled when the screen leaves it, so work
    // launched from a row click does not outlive the screen.
    val coroutineScope = rememberCoroutineScope()
    val userGuideTitle = ""

    // The same horizontalInset is passed to the scaffold and applied again as padding on the
    // Column below.
    PageScaffold(
        title = userGuideTitle,
        containerColor = Color.Transparent,
        horizontalPadding = UserGuideColors.horizontalInset,
        onBack = { navController.popBackStack() },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(innerPadding)
                .padding(horizontal = UserGuideColors.horizontalInset, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // The search bar is fully controlled: it shows uiState.keyword, and typed text appears
            // only after onKeywordChange leads to a new emitted state.
            SearchBar(
                value = uiState.keyword,
                onValueChange = viewModel::onKeywordChange,
                placeholder = stringResource(R.string.guide_search_hint),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // A selectedId of null means the "All" chip, and it is what selectCategory
            // receives when that chip is tapped.
            UserGuideCategoryRow(
                categories = uiState.categories,
                selectedId = uiState.selectedCategoryId,
                onSelect = viewModel::selectCategory,
            )

            Spacer(modifier = Modifier.height(AppDimens.componentGap))

            // The first matching branch wins. The network notice overrides everything, even
            // existing items. Loading and failure messages show only while items are empty, so a
            // refresh keeps the current list visible. For example, loading=true with empty items
            // and an error set skips the loading branch and shows the failure text. Every
            // empty-items case is handled before the else branch, so that branch always has items.
            when {
                uiState.needNetworkFirst -> {
                    StateMessage(
                        text = stringResource(R.string.webview_support_need_network_first),
                        color = UserGuideColors.muted,
                    )
                }
                uiState.loading && uiState.items.isEmpty() && uiState.error == null -> {
                    StateMessage(
                        text = stringResource(R.string.guide_loading),
                        color = UserGuideColors.muted,
                    )
                }
                uiState.error != null && uiState.items.isEmpty() -> {
                    StateMessage(
                        text = stringResource(R.string.guide_load_failed),
                        color = UserGuideColors.error,
                    )
                }
                !uiState.loading && uiState.items.isEmpty() -> {
                    StateMessage(
                        text = stringResource(R.string.guide_empty),
                        color = UserGuideColors.muted,
                    )
                }
                else -> {
                    // The keyword is not a key here; a new search reaches this point only as a new
                    // uiState.items list.
                    val listSections = remember(uiState.items, uiState.categories, uiState.selectedCategoryId) {
                        buildListSections(
                            list = uiState.items,
                            categories = uiState.categories,
                            selectedCategoryId = uiState.selectedCategoryId,
                        )
                    }
                    // 手动补导航栏 bottom inset
                    val navBarBottomDp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                    // weight(1f) gives the list only the Column height left below the search bar
                    // and chips, so it scrolls within that space and not the whole page.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding = PaddingValues(0.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Every section emits a header item, even when showTitle is false, in
                        // which case it is empty. LazyColumn keys must be unique, and the "sec-"
                        // prefix keeps header keys apart from item ids. Only one section can have
                        // a null categoryId, so "all" appears at most once.
                        listSections.forEach { section ->
                            item(key = "sec-${section.categoryId ?: "all"}-${section.title}") {
                                // The first section gets no top gap, so the list starts flush
                                // under the chips; later headers get 28dp to separate them from
                                // the rows above.
                                if (section.showTitle) {
                                    Text(
                                        text = section.title,
                                        color = UserGuideColors.primary,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Normal,
                                        lineHeight = 28.sp,
                                        modifier = Modifier.padding(
                                            start = 0.dp,
                                            top = if (section.isFirst) 0.dp else 28.dp,
                                            end = 0.dp,
                                            bottom = 12.dp,
                                        ),
                                    )
                                }
                            }
                            // Item keys are item ids, so an id may appear only once across all
                            // sections for the keys to stay unique.
                            items(
                                items = section.items,
                                key = { it.id },
                            ) { item ->
                                val title = item.title.orEmpty()
                                UserGuideRowCard(
                                    title = title,
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    onClick = {
                                        handleUserGuideListItemClick(
                                            context = context,
                                            coroutineScope = coroutineScope,
                                            controller = navController,
                                            item = item,
                                        )
                                    },
                                )
                            }
                        }
                        // LazyColumn 内末项单独占位
                        item(key = "user_guide_list_bottom_spacer") {
                            // The trailing space is 32dp plus the navigation bar inset (for
                            // example, 32dp + 48dp = 80dp), which keeps the last card clear of the
                            // bar.
                            Spacer(modifier = Modifier.height(32.dp + navBarBottomDp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * One rendered group of rows. A categoryId of null marks the uncategorized group or a
 * single-filter view without a known category. isFirst only controls the header's top gap.
 */
internal data class GuideListSection(
    val categoryId: Long?,
    val title: String,
    val items: List<UserGuideListItem>,
    val showTitle: Boolean,
    val isFirst: Boolean,
)

/**
 * Builds the sections in one of two modes. With a category selected, everything goes into one
 * section in incoming order. Otherwise items are grouped by category. Example: categories A
 * (sortOrder 2) and B (sortOrder 1), and items x in A, y in B, z in unknown category 99, and w
 * with no category. This gives B[y] (isFirst), then A[x], then an untitled [z, w].
 */
private fun buildListSections(
    list: List<UserGuideListItem>,
    categories: List<UserGuideCategory>,
    selectedCategoryId: Long?,
): List<GuideListSection> {
    if (list.isEmpty()) return emptyList()

    /**
     * In filter mode items are neither regrouped nor sorted. The header hides when the selected id
     * matches no category or the title is blank.
     */
    if (selectedCategoryId != null) {
        val categoryTitle = categories.firstOrNull { it.id == selectedCategoryId }?.title
        return listOf(
            GuideListSection(
                categoryId = selectedCategoryId,
                title = categoryTitle.orEmpty(),
                items = list,
                showTitle = !categoryTitle.isNullOrBlank(),
                isFirst = true,
            ),
        )
    }

    /**
     * Items whose categoryId is null or not among the known categories fall into the untitled
     * trailing group, so no item is dropped.
     */
    val categoryIds = categories.map { it.id }.toSet()
    val byCategory = linkedMapOf<Long?, MutableList<UserGuideListItem>>()
    val uncategorized = mutableListOf<UserGuideListItem>()
    list.forEach { item ->
        if (item.categoryId != null && item.categoryId in categoryIds) {
            byCategory.getOrPut(item.categoryId) { mutableListOf() }.add(item)
        } else {
            uncategorized.add(item)
        }
    }

    val sections = mutableListOf<GuideListSection>()
    /**
     * Section order follows category sortOrder, and categories with no items get no section, so no
     * empty header is drawn. isFirst is evaluated before the append, so it is true only for the
     * first section added.
     */
    categories.sortedBy { it.sortOrder }.forEach { cat ->
        val items = byCategory[cat.id]
        if (!items.isNullOrEmpty()) {
            sections += GuideListSection(
                categoryId = cat.id,
                title = cat.title.orEmpty().ifBlank { "#${cat.id}" },
                items = items.sortedBy { it.sortOrder },
                showTitle = true,
                isFirst = sections.isEmpty(),
            )
        }
    }
    /**
     * The uncategorized group always comes last and never shows a title; it is first only when no
     * category section was produced.
     */
    if (uncategorized.isNotEmpty()) {
        sections += GuideListSection(
            categoryId = null,
            title = "",
            items = uncategorized.sortedBy { it.sortOrder },
            showTitle = false,
            isFirst = sections.isEmpty(),
        )
    }
    return sections
}

/**
 * Fills the space left in the Column and centers the message, with 48dp vertical padding so it
 * does not sit against the chips.
 */
@Composable
private fun StateMessage(
    text: String,
    color: Color,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = color, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * 首项为「全部」，其后为各分类。
 */
@Composable
private fun UserGuideCategoryRow(
    categories: List<UserGuideCategory>,
    selectedId: Long?,
    onSelect: (Long?) -> Unit,
) {
    // Chips scroll sideways when they overflow, and the scroll position is remembered across
    // recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The "All" chip always comes first and is the only chip selected when selectedId is null.
        CategoryChip(
            label = stringResource(R.string.common_all),
            selected = selectedId == null,
            onClick = { onSelect(null) },
        )
        categories.forEach { category ->
            val label = category.title.orEmpty().ifBlank { "#${category.id}" }
            CategoryChip(
                label = label,
                selected = selectedId == category.id,
                onClick = { onSelect(category.id) },
            )
        }
    }
}

/**
 * A selected chip is drawn as a solid primary pill with surface-colored text, and an unselected
 * chip as a glass surface with primary text. Both have a 36dp minimum height and an 18dp corner
 * radius, so at minimum height the corners form a full pill.
 */
@Composable
private fun CategoryChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val chipShape = RoundedCornerShape(18.dp)
    val textColor = if (selected) UserGuideColors.surface else UserGuideColors.primary
    if (selected) {
        // clip comes before background and clickable, so both the fill and the press ripple stay
        // inside the rounded shape. Padding comes after clickable, so the padded area also reacts
        // to taps.
        Box(
            modifier = Modifier
                .heightIn(min = 36.dp)
                .clip(chipShape)
                .background(color = UserGuideColors.primary)
                .clickable { onClick() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    } else {
        // Here the shape comes from LiquidGlassSurface's cornerRadius instead of a clip, and
        // clickable is applied to the surface's own modifier.
        LiquidGlassSurface(
            modifier = Modifier
                .heightIn(min = 36.dp)
                .clickable { onClick() },
            cornerRadius = 18.dp,
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Opens a guide: starts warming its detail (media included) on IO without waiting, then navigates
// to the detail route.
private fun handleUserGuideListItemClick(
    context: Context,
    coroutineScope: CoroutineScope,
    controller: NavHostController,
    item: UserGuideListItem,
) {
    val ctx = context.applicationContext
    val lang = UserGuideUrls.normalizeLang(LocaleManager.getCurrentLanguage(ctx).code)
    coroutineScope.launch(Dispatchers.IO) {
        UserGuideRepository.warmupDetail(ctx, item.id, lang)
    }
    controller.navigate("userGuide/detail/${item.id}")
}

// 整行卡片：标题 + 右箭头，点击整卡触发 onClick
@Composable
internal fun UserGuideRowCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card has a fixed height of 60dp with a white background passed to the glass surface, and
    // the whole card is one tap target.
    LiquidGlassSurface(
        modifier = modifier
            .fillMaxWidth()
            .height(60.dp)
            .clickable { onClick() },
        tint = Color.White,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) lets the title take all the width not used by the gap and arrow, so long
            // titles wrap to at most two lines and then ellipsize, and the arrow is never pushed
            // off.
            Text(
                text = title,
                color = UserGuideColors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 22.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(modifier = Modifier.width(12.dp))
            // A null contentDescription marks the arrow as decorative, so accessibility services
            // read only the title.
            Image(
                painter = painterResource(id = R.drawable.ic_right),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                colorFilter = ColorFilter.tint(UserGuideColors.outline),
            )
        }
    }
}
