/*
 * Renders the body of a side sheet of recent translation history: a title, then either a centered
 * progress bar or a scrollable list of rows, then a full-width button, stacked in a column kept
 * clear of the navigation bar. The caller owns all data and loading state. This composable only
 * keeps the list's scroll state and reports taps through onClickItem and onClickMore. Being an
 * extension on AnimatedVisibilityScope, it can only be called inside animated visibility content.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.theme.BackgroundPrimary
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.RippleColor
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * The version parameter is used only as an effect key, so a caller can bump it to force a scroll
 * back to the top even when the item list is unchanged.
 */
@Composable
internal fun AnimatedVisibilityScope.TranslationHistorySideSheetContent(
    title: String,
    expanded: Boolean,
    version: Int,
    recentItems: List<TranslationHistoryItemDto>,
    recentListLoading: Boolean,
    onClickMore: () -> Unit,
    onClickItem: (TranslationHistoryItemDto) -> Unit,
) {
    // The scroll state is held here rather than inside the list, so it survives the list leaving
    // composition while loading is shown.
    val listState = rememberLazyListState()
    // Re-run when the sheet opens/closes, its version changes or the list is replaced
    LaunchedEffect(expanded, version, recentItems) {
        // Collapsing the sheet also restarts the effect, but the position is left untouched then;
        // only an expanded sheet jumps to the first row.
        if (expanded) {
            listState.scrollToItem(0)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .background(BackgroundPrimary)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        Spacer(Modifier.height(40.dp))
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(start = 2.dp, top = 2.dp, bottom = 12.dp),
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weight gives this box all height left after the title, spacers and button, so the
        // button stays pinned to the bottom whether the list is short or long.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // While loading, the lazy list is not composed at all, and only the small rounded bar
            // is shown.
            if (recentListLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .width(120.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp)),
                        color = PrimaryBlue,
                        trackColor = RippleColor,
                    )
                }
            } else {
                AppLazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Emptiness is checked on the unfiltered list, so if every item has an id of 0
                    // or below, neither rows nor this message appear.
                    if (recentItems.isEmpty()) {
                        item(
                            key = "empty",
                        ) {
                            Text(
                                text = stringResource(R.string.history_empty_desc),
                                color = TextPrimary,
                                fontSize = 14.sp,
                            )
                        }
                    } else {
                        // Only items that already have a server id are listed
                        val ordered = recentItems.filter { it.id > 0 }
                        // Lazy list keys must be unique, so ids are expected to be distinct among
                        // the filtered items.
                        items(
                            count = ordered.size,
                            key = { ordered[it].id },
                        ) { index ->
                            val item = ordered[index]
                            // Selection is turned off and long press does nothing, so a tap is the
                            // only action a row offers here.
                            TranslationHistoryRow(
                                    item = item,
                                    isSelected = false,
                                    showSelector = false,
                                    onClick = { onClickItem(item) },
                                    onLongPress = {},
                                )
                        }
                    }
                }
            }
        }
        // The modifier is built inside with(UiUtil) so that noRippleClick, declared within UiUtil,
        // is in scope as an extension.
        Box(
            modifier = with(UiUtil) {
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(50.dp)
                    .background(PrimaryBlue, RoundedCornerShape(16.dp))
                    .noRippleClick(onClick = { onClickMore() })
            },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.record_view_more),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // This bottom gap matches the 40 dp spacer above the title.
        Spacer(Modifier.height(40.dp))
    }
}
