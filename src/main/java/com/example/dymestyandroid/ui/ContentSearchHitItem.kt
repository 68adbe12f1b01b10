/*
 * Renders one search result row of a lazy list from the row index: it looks up the hit and keeps
 * its matches that have a non-blank snippet, or none when titleOnly is set. Up to five snippet
 * cards are shown, or one title card when no snippet remains. Every card sends taps to onHitClick,
 * with the tapped match, or null for the title card. The class is itself the item content lambda,
 * so one instance draws every row of contentHits.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * contentHits must be the list the item count is taken from, since invoke indexes it directly and
 * an out-of-range index throws.
 */
internal class ContentSearchHitItem(
    private val contentHits: List<UserContentSearchHitItemResp>,
    private val titleOnly: Boolean,
    private val onHitClick: (UserContentSearchHitItemResp, UserContentSearchFieldMatchResp?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val hit = contentHits[index]
        val title = hit.title.orEmpty()
        // With titleOnly false and matches holding a blank snippet, "abc" and a null snippet, only
        // the "abc" match is kept; a null matches list becomes empty.
        val matches = if (titleOnly) emptyList() else (hit.matches ?: emptyList()).filter { !it.snippet.isNullOrBlank() }
        // 每条匹配一张 snippet 卡片
        val showCards = matches.take(5) // 过多匹配只展示前 5 条
        // 每一条内容/片段一张卡片；点击统一处理
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This is empty when titleOnly is set, matches is null, or every snippet is blank; the
            // title card then stands in, and a null title shows as empty text.
            if (showCards.isNotEmpty()) {
                // 命中片段：每个字段一张卡
                showCards.forEach { m ->
                    SearchMatchSnippetCard(
                        match = m,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        title = title,
                        onClick = { onHitClick(hit, m) }
                    )
                }
            } else {
                // 仅标题命中：直接展示标题
                GlassCard(
                    modifier = with(UiUtil) {
                        // noRippleClick belongs to UiUtil, so it has to be called inside
                        // with(UiUtil).
                        Modifier.fillMaxWidth().padding(bottom = 8.dp).noRippleClick { onHitClick(hit, null) }
                    },
                ) {
                    // The title is clipped to two lines, ending in an ellipsis.
                    Text(
                        text = title,
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                    )
                }
            }
        }

    }
}
