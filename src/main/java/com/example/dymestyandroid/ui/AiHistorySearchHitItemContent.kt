/*
 * Renders one lazy-list row, invoked with an index into items. A group shows one snippet card per
 * hit whose snippet is non-blank, or a single title card when no hit qualifies. Each snippet is
 * wrapped in a match with key "summary" so SearchMatchSnippetCard can show it under the
 * conversation title. A snippet click goes to onHitClick, and a title card click goes to
 * onGroupTitleClick.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHighlightResp
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/** AI 历史命中扁平列表单项：有摘要的命中逐条显示为片段卡，否则仅显示可点击的会话标题卡。 */
internal class AiHistorySearchHitItemContent(
    private val items: List<AiHistorySearchHitGroup>,
    private val onGroupTitleClick: (AiHistorySearchHitGroup) -> Unit,
    private val onHitClick: (AiConversationHistorySearchHitResp) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, so this must be the same list whose size was given to
        // the lazy list, or this throws.
        val group = items[index]
        // A blank or empty title falls back to the localized untitled string, and every card in
        // the row shows this label.
        val conversationTitle = group.title.ifBlank { stringResource(R.string.assistant_conversation_untitled) }
        // Hit order is kept. For example, hits with snippets "a", null and "  " leave only the "a"
        // hit.
        val ordered = group.hits.filter { !it.snippet.isNullOrBlank() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty hits list also falls through to the title card.
            if (ordered.isNotEmpty()) {
                ordered.forEach { hitRow ->
                    val syntheticMatch = UserContentSearchFieldMatchResp(
                        fieldKey = "summary",
                        snippet = hitRow.snippet,
                        highlights = hitRow.highlights?.map {
                            // Offsets are copied unchanged, so they stay relative to the same
                            // snippet, and null highlights stay null.
                            UserContentSearchHighlightResp(start = it.start, end = it.end)
                        },
                    )
                    // The click lambda is remembered by callback and hit, so it is rebuilt only
                    // when either one changes.
                    SearchMatchSnippetCard(
                        match = syntheticMatch,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        conversationTitle = conversationTitle,
                        onClick = remember(onHitClick, hitRow) { { onHitClick(hitRow) } },
                    )
                }
            } else {
                // The card is clickable without a ripple. Its lambda is remembered by callback and
                // group.
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .noRippleClick(
                            onClick = remember(onGroupTitleClick, group) { { onGroupTitleClick(group) } },
                        ),
                ) {
                    // Long titles are cut at two lines and end with an ellipsis.
                    Text(
                        text = conversationTitle,
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }
            }
        }
    }
}
