/*
 * Draws two right-edge side sheets that slide in over a dimmed scrim: one for translation history
 * entries and one for recordings. Each sheet has a title, a scrollable list area and a fixed "see
 * all" capsule at the bottom. The caller owns all the state. Expanded decides whether anything is
 * drawn, the loading flag swaps the list for a progress bar, and a change to version or to the
 * item list scrolls the list back to the top. The recordings sheet also runs a background loop
 * that reads missing audio durations into the caller's durationCache. Its RecentRecordItem rows
 * read that cache to show durations and the progress of cloud downloads.
 */
package com.example.dymestyandroid.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.components.common.DownloadLinearProgressIndicator
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.overlaySemi
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.rippleColor
import com.example.dymestyandroid.ui.theme.textBlack30
import com.example.dymestyandroid.ui.theme.textOnDarkBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.example.dymestyandroid.utils.AudioFileUtil
import com.example.dymestyandroid.utils.DateTimeFormatter
import com.example.dymestyandroid.utils.DurationFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The loader waits this long before each duration read. With 10 uncached items the loop takes at
 * least 500 ms plus the read time, so file reads are spaced out instead of running back to back.
 */
private const val DURATION_READ_DELAY_MS = 50L

/**
 * 右侧侧边栏面板：占满父布局高度（底部留出 navigationBars inset），仅列表区可滚动。
 * 结构：标题 Text → 用 weight(1f) 的列表 Box（进度条/空/列表之一）→ 底部胶囊（onClickMore）。
 */
@Composable
fun TranslationHistorySideSheet(
    expanded: Boolean,
    onDismiss: () -> Unit,
    recentItems: List<TranslationHistoryItemDto>,
    recentListLoading: Boolean,
    onClickItem: (TranslationHistoryItemDto) -> Unit,
    onClickMore: () -> Unit,
    version: Int,
    title: String = stringResource(R.string.translation_list)
) {
    // Because of this early return, nothing is composed while expanded is false, not even the
    // scrim or the panel. The AnimatedVisibility blocks below are therefore only ever composed
    // with visible = true.
    if (!expanded) return
    // The panel takes 70% of the screen width in dp. On a 400 dp wide screen this is 280 dp, which
    // leaves 120 dp of scrim showing on the left.
    val panelWidth = (LocalConfiguration.current.screenWidthDp * 0.7f).dp

    // This outer layer fades the scrim and the panel in together over 150 ms.
    AnimatedVisibility(
        visible = expanded,
        enter = fadeIn(animationSpec = tween(150), initialAlpha = 0f),
        exit = fadeOut(animationSpec = tween(150), targetAlpha = 0f),
    ) {
        // zIndex 100 draws the whole overlay above sibling content in the same parent. The scrim
        // fills this Box, so a tap anywhere outside the panel reaches onDismiss.
        Box(modifier = Modifier.fillMaxSize().zIndex(100f)) {
            // Scrim：点击关闭
            Box(modifier = Modifier
                .matchParentSize()
                .background(overlaySemi)
                .noRippleClick { onDismiss() })

            // The offset lambda returns the full width, so the panel starts entirely past the
            // right edge and slides in over 240 ms. It is aligned CenterEnd with zIndex 101, so it
            // draws above the scrim and taps on it are not sent to onDismiss.
            AnimatedVisibility(
                visible = expanded,
                enter = slideInHorizontally(animationSpec = tween(240)) { full -> full },
                exit = slideOutHorizontally(animationSpec = tween(220)) { full -> full },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(panelWidth)
                    .fillMaxHeight()
                    .zIndex(101f),
            ) {
                LiquidGlassSurface(
                    cornerRadius = 20.dp,
                    modifier = Modifier.fillMaxHeight().fillMaxWidth()
                ) {
                    // The navigationBars inset padding keeps the bottom capsule above the system
                    // navigation bar. The 40 dp spacers at the top and bottom add fixed margins
                    // inside that padding.
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .windowInsetsPadding(WindowInsets.navigationBars),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(Modifier.height(40.dp))
                        Text(
                            text = title,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(start = 2.dp, top = 2.dp, bottom = 12.dp),
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal
                        )
                        // The list state is remembered here so the effect below can reset the
                        // scroll position. It survives recompositions for as long as the sheet
                        // stays composed.
                        val listState = rememberLazyListState()
                        // This effect runs again whenever expanded, version or the list instance
                        // changes, and jumps to the first row. runCatching swallows any exception
                        // thrown by scrollToItem, so a failed scroll never propagates out of the
                        // effect.
                        LaunchedEffect(expanded, version, recentItems) {
                            if (expanded) {
                                runCatching { listState.scrollToItem(0) }
                            }
                        }

                        // weight(1f) gives this box all the height left after the title and the
                        // capsule. Only this region scrolls; the title and the capsule stay in
                        // place.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            when {
                                // Loading takes priority. While recentListLoading is true, the
                                // list is replaced by a 120 dp progress bar even if items are
                                // already present.
                                recentListLoading -> {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        LinearProgressIndicator(
                                            modifier = Modifier
                                                .width(120.dp)
                                                .height(4.dp)
                                                .clip(RoundedCornerShape(2.dp)),
                                            color = primaryBlue,
                                            trackColor = rippleColor
                                        )
                                    }
                                }
                                else -> {
                                    AppLazyColumn(
                                        state = listState,
                                        modifier = Modifier.fillMaxSize(),
                                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                                        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
                                    ) {
                                        // An empty list is still drawn inside the lazy column, as
                                        // a single placeholder row with the key "empty".
                                        if (recentItems.isEmpty()) {
                                            item(key = "empty") {
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(vertical = 32.dp),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    Text(
                                                        text = "暂无空数据",
                                                        fontSize = 14.sp,
                                                        color = Color.Gray
                                                    )
                                                }
                                            }
                                        } else {
                                            // Entries whose id is zero or negative are dropped,
                                            // and the remaining id is used as the lazy key. The
                                            // kept items must therefore have distinct ids, because
                                            // LazyColumn requires unique keys.
                                            val validItems = recentItems.filter { it.id > 0 }
                                            items(
                                                validItems,
                                                key = { rec -> rec.id }
                                            ) { rec ->
                                                TranslationHistoryRow(
                                                    item = rec.copy(fileName = stripFileSuffixForDisplay(rec.fileName)),
                                                    isSelected = false,
                                                    showSelector = false,
                                                    onClick = { onClickItem(rec) },
                                                    onLongPress = {},
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The capsule sits below the weighted list box, so it stays visible
                        // however long the list is. A tap calls onClickMore with no ripple and
                        // does not dismiss the sheet itself.
                        GlassCapsule(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .noRippleClick { onClickMore() },
                            height = 50.dp,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.see_all) + " >",
                                    color = textOnDarkBackground,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }
                        }
                        Spacer(Modifier.height(40.dp))
                    }
                }
            }
        }
    }
}

/**
 * 右侧侧边栏面板：占满父布局高度（底部留出 navigationBars inset），仅列表区可滚动。
 * 结构：标题 Text → 用 weight(1f) 的列表 Box（进度条/空/列表之一）→ 底部胶囊（onClickMore）。
 * 展开时在后台加载录音时长并写入 durationCache。
 */
@Composable
fun RecentSideSheet(
    expanded: Boolean,
    onDismiss: () -> Unit,
    recentItems: List<RecordingEntity>,
    recentListLoading: Boolean,
    downloadProgress: Map<Long, Int>,
    downloading: Map<Long, Boolean>,
    durationCache: MutableMap<Long, Long>,
    onClickItem: (RecordingEntity) -> Unit,
    onCloudDownloadClick: ((RecordingEntity) -> Unit)? = null,
    onClickMore: () -> Unit,
    version: Int,
    title: String = stringResource(R.string.record_list)
) {
    // Same early return as in TranslationHistorySideSheet. As a result, the duration loader below
    // only starts while the sheet is expanded, and it stops when the sheet leaves composition.
    if (!expanded) return
    val context = LocalContext.current
    // Holds the loader job across recompositions so that a restarted effect can cancel the job
    // started by the previous run.
    var durationLoaderJob by remember { mutableStateOf<Job?>(null) }
    // Keyed on version and recentItems, so a new list instance or a version bump restarts the
    // duration loading.
    LaunchedEffect(version, recentItems) {
        // 取消上一次尚未完成的时长加载
        durationLoaderJob?.cancel()
        // The job is launched in the effect's own scope, so leaving composition cancels it as
        // well. Dispatchers.IO keeps the file reads off the main thread.
        durationLoaderJob = launch(Dispatchers.IO) {
            // Only items with a local path and no cached duration are read. For example, with 5
            // items where 2 have blank paths and 1 is already cached, 2 reads happen. The map
            // belongs to the caller, so cached values persist between openings of the sheet.
            val itemsToLoad = recentItems.filter { !it.filePath.isNullOrBlank() && durationCache[it.id] == null }
            if (itemsToLoad.isEmpty()) return@launch

            // The delay at the top of each pass is also a cancellation point, so a cancelled job
            // stops before starting its next read.
            for (item in itemsToLoad) {
                delay(DURATION_READ_DELAY_MS)
                if (item.filePath.isNullOrBlank()) continue
                val ms = AudioFileUtil.getDurationMs(item.filePath, context = context)
                // Null or non-positive results are not stored. Those items stay uncached, are
                // tried again the next time the loader runs, and their rows show a dash meanwhile.
                if (ms != null && ms > 0) {
                    durationCache[item.id] = ms
                }
            }
        }
    }
    // Same 70% width rule as the translation sheet: 400 dp becomes 280 dp.
    val panelWidth = (LocalConfiguration.current.screenWidthDp * 0.7f).dp

    AnimatedVisibility(
        visible = expanded,
        enter = fadeIn(animationSpec = tween(150), initialAlpha = 0f),
        exit = fadeOut(animationSpec = tween(150), targetAlpha = 0f),
    ) {
        Box(modifier = Modifier.fillMaxSize().zIndex(100f)) {
            // Scrim：点击关闭
            Box(modifier = Modifier
                .matchParentSize()
                .background(overlaySemi)
                .noRippleClick { onDismiss() })

            AnimatedVisibility(
                visible = expanded,
                enter = slideInHorizontally(animationSpec = tween(240)) { full -> full },
                exit = slideOutHorizontally(animationSpec = tween(220)) { full -> full },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(panelWidth)
                    .fillMaxHeight()
                    .zIndex(101f),
            ) {
                LiquidGlassSurface(
                    cornerRadius = 20.dp,
                    modifier = Modifier.fillMaxHeight().fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxHeight()
                            .windowInsetsPadding(WindowInsets.navigationBars),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(Modifier.height(40.dp))
                        Text(
                            text = title,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(start = 2.dp, top = 2.dp, bottom = 12.dp),
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Normal
                        )
                        val listState = rememberLazyListState()
                        // Resets the recordings list to the top on the same triggers as the
                        // translation sheet, including a version bump made after a download.
                        LaunchedEffect(expanded, version, recentItems) {
                            if (expanded) {
                                runCatching { listState.scrollToItem(0) }
                            }
                        }

                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            when {
                                // As in the translation sheet, the progress bar replaces the list
                                // while loading, whatever recentItems contains.
                                recentListLoading -> {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        LinearProgressIndicator(
                                            modifier = Modifier
                                                .width(120.dp)
                                                .height(4.dp)
                                                .clip(RoundedCornerShape(2.dp)),
                                            color = primaryBlue,
                                            trackColor = rippleColor
                                        )
                                    }
                                }
                                else -> {
                                    AppLazyColumn(
                                        state = listState,
                                        modifier = Modifier.fillMaxSize(),
                                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                                        verticalArrangement = Arrangement.spacedBy(AppDimens.listRowGap)
                                    ) {
                                        // Unlike the translation sheet, every recording is listed
                                        // here, with no filtering by id.
                                        if (recentItems.isEmpty()) {
                                            item(key = "empty") {
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(vertical = 32.dp),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    Text(
                                                        text = "暂无空数据",
                                                        fontSize = 14.sp,
                                                        color = Color.Gray
                                                    )
                                                }
                                            }
                                        } else {
                                            // The key combines the id with whether filePath is
                                            // non-empty. For id 7, a path "a.m4a" gives "7_true"
                                            // and an empty path gives "7_false". So a row gets a
                                            // new key, and fresh composition state, once a cloud
                                            // item gains a local file.
                                            items(
                                                recentItems,
                                                key = { rec -> "${rec.id}_${rec.filePath.isNotEmpty()}" }
                                            ) { entity ->
                                                val isCloud = entity.filePath.isNullOrBlank()
                                                // progress is null when the download map has no
                                                // entry for this id, and then no bar is shown.
                                                val progress = downloadProgress[entity.id]
                                                // durationMs is read from the cache when the row is
                                                // composed. A value the loader writes later appears
                                                // only when this row is next recomposed.
                                                RecentRecordItem(
                                                    entity = entity,
                                                    durationMs = durationCache[entity.id],
                                                    isCloud = isCloud,
                                                    progress = progress,
                                                    onClick = {
                                                        when {
                                                            // Cloud rows, whose path is blank, go to
                                                            // onCloudDownloadClick; if that callback is null the
                                                            // tap does nothing. Rows with a local file go to
                                                            // onClickItem.
                                                            isCloud -> onCloudDownloadClick?.invoke(entity)
                                                            !entity.filePath.isNullOrBlank() -> onClickItem(entity)
                                                            else -> {}
                                                        }
                                                    },
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        GlassCapsule(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .noRippleClick { onClickMore() },
                            height = 50.dp,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = stringResource(R.string.see_all) + " >",
                                    color = textOnDarkBackground,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }
                        }
                        Spacer(Modifier.height(40.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws one fixed-height card: a title trimmed of its extension and limited to two lines, the
 * creation time on the left, the duration on the right, and a thin bar shown only while a cloud
 * item is downloading.
 */
@Composable
internal fun RecentRecordItem(
    entity: RecordingEntity,
    durationMs: Long?,
    isCloud: Boolean,
    progress: Int?,
    onClick: () -> Unit,
    onCloudDownloadClick: (() -> Unit)? = null,
) {
    // A null or blank title falls back to fileName. For example, title "  " with fileName
    // "memo.m4a" displays "memo".
    val title = entity.title?.takeIf { it.isNotBlank() } ?: entity.fileName
    // Only the last extension is removed: "meeting.final.m4a" becomes "meeting.final", and "notes"
    // stays "notes".
    val titleWithoutExt = title.withoutExt()
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppDimens.listRowContent)
            .noRippleClick { onClick() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = titleWithoutExt,
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(AppDimens.listRowGapHalf))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // If the formatter returns null, an empty text sits next to the clock icon, so the
                // row layout keeps its shape.
                val createdAtStr = DateTimeFormatter.formatDateTimeCompact(entity.createdAt) ?: ""
                Image(
                    painter = painterResource(R.drawable.icon_create_time),
                    contentDescription = "created at",
                    modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text(text = createdAtStr, fontSize = 12.sp, color = textBlack30, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The weighted spacer pushes the duration icon and text to the right edge,
                // whatever the length of the date.
                Spacer(Modifier.weight(1f))
                Image(
                    painter = painterResource(R.drawable.icon_record_time),
                    contentDescription = "duration",
                    modifier = Modifier.size(14.dp)
                )
                Spacer(Modifier.width(4.dp))
                // A missing duration shows an em dash until the cache holds a value for this id.
                Text(
                    text = durationMs?.let { DurationFormatter.formatCompactDuration(it) } ?: "—",
                    fontSize = 12.sp,
                    color = Color.Black.copy(alpha = 0.3f),
                    maxLines = 1,
                )
            }
            // The bar appears only for cloud rows whose progress is between 0 and 99. A progress
            // of 100, a null progress or any value outside that range hides it, so the bar
            // disappears once the download completes.
            if (isCloud && progress != null && progress in 0..99) {
                Spacer(Modifier.height(AppDimens.listRowGapHalf))
                // A progress of 42 gives 0.42f. remember(progress) keeps the same lambda instance
                // until progress changes, and the indicator reads the fraction through this
                // lambda.
                val progressLambda = remember(progress) { { progress / 100f } }
                DownloadLinearProgressIndicator(
                    progress = progressLambda,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = primaryBlue,
                    trackColor = rippleColor
                )
            }
        }
    }
}

/** 去掉最后一个 '.' 及其后的扩展名；没有 '.' 时原样返回。 */
private fun String.withoutExt(): String = substringBeforeLast('.', this)
