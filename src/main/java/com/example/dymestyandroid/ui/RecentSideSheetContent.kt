/*
 * Renders a side sheet listing recent recordings, with a header title, a scrollable body and a
 * fixed "view more" button at the bottom. The class holds the data and callbacks, and invoking it
 * draws the sheet. While loading, the body shows a progress bar; otherwise it shows either an
 * empty placeholder or one row per recording. Each row looks up its download progress and duration
 * by recording id. Changes to the expanded state, version or item list scroll the list back to the
 * top.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.items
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
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Holds everything one render needs; callers build a new instance with fresh values, and expanded,
 * version and recentItems act as triggers for the scroll reset below.
 */
class RecentSideSheetContent(val title: String,
                             val expanded: Boolean,
                             val version: Int,
                             val recentItems: List<RecordingEntity>,
                             val onClickMore: () -> Unit,
                             val recentListLoading: Boolean,
                             val downloadProgress: Map<Long, Int>,
                             val durationCache: Map<Long, Long>,
                             val onClickItem: (RecordingEntity) -> Unit,
                             val onCloudDownloadClick: (RecordingEntity) -> Unit
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Padding for the navigation bar insets keeps the bottom button clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .background(backgroundPrimary)
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            // 헤더
            Spacer(Modifier.height(40.dp))
            Text(
                title,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(start = 2.dp, top = 2.dp, bottom = 12.dp),
                color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold
            )

            // 콘텐츠 본문
            val lazyListState = rememberLazyListState()
            // The effect restarts whenever any key changes; for example, if version goes from 3 to
            // 4 while the first visible item is index 5, it animates to item 0. When collapsed, or
            // already at index 0, it does nothing.
            LaunchedEffect(expanded, version, recentItems) {
                if (expanded && lazyListState.firstVisibleItemIndex > 0) {
                    lazyListState.animateScrollToItem(0)
                }
            }
            // weight(1f) gives the body all height left between the header and the bottom button,
            // so the button stays pinned at the bottom.
            Box(modifier = Modifier
                .weight(1f)
                .fillMaxWidth(), contentAlignment = Alignment.TopStart) {

                // 콘텐츠
                if (recentListLoading) {
                    // While loading, the list is replaced entirely; lazyListState is remembered
                    // above this branch, so it survives the swap.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .width(120.dp)
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp)),
                            color = primaryBlue, trackColor = rippleColor
                        )
                    }
                } else {
                    // Receives the same state object the effect above scrolls.
                    AppLazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (recentItems.isEmpty()) {
                            // The empty placeholder uses the fixed key "empty", distinct from any
                            // recording key.
                            item(key = "empty") { EmptyRecentItem() }
                        } else {
                            // The key joins the id with whether filePath is non-empty; id 42 gives
                            // "42_false" before a download and "42_true" after, so the row is
                            // recreated instead of updated in place. Ids must not repeat within
                            // recentItems, because lazy list keys must be unique. A missing map
                            // entry passes null for progress or duration.
                            items(
                                recentItems,
                                key = { rec -> "${rec.id}_${rec.filePath.isNotEmpty()}" }
                            ) { rec ->
                                RecentRecordingItem(
                                    item = rec,
                                    downloadProgress = downloadProgress[rec.id],
                                    duration = durationCache[rec.id],
                                    onClick = { onClickItem(rec) },
                                    onCloudDownloadClick = { onCloudDownloadClick(rec) }
                                )
                            }
                        }
                    }
                }
            }

            // 하단 버튼 (더보기)
            with(UiUtil) {
                // noRippleClick comes from UiUtil, which is in scope through with(UiUtil); tapping
                // anywhere on the button calls onClickMore.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .height(50.dp)
                        .background(primaryBlue, RoundedCornerShape(16.dp))
                        .noRippleClick { onClickMore() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(R.string.record_view_more),
                        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Bottom spacing matches the 40dp top spacer.
            Spacer(Modifier.height(40.dp))
        }
    }
}
