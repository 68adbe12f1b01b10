/*
 * Renders one entry of a lazy list of AI conversation history search results: a clickable title
 * box for the group, followed by a card for each hit that has a snippet. The entry at the given
 * index is cast to AiHistorySearchHitGroup without a check, so only groups may be placed in items.
 * Each hit is converted into a UserContentSearchFieldMatchResp so the shared
 * SearchMatchSnippetCard can show it. Clicks go through remembered AiHistoryGroupTitleClick and
 * AiHistoryHitClick objects that forward the group or hit to the callbacks given to the
 * constructor.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiConversationHistorySearchHitResp
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHighlightResp
import com.example.dymestyandroid.ui.theme.inputBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick

/**
 * items is the whole list behind the lazy list, and each invoke call draws only the entry at
 * index.
 */
class AiHistoryItemContent(
    private val items: List<*>,
    private val onGroupTitleClick: (AiHistorySearchHitGroup) -> Unit,
    private val onHitClick: (AiConversationHistorySearchHitResp) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any other entry type, or an index outside items, throws here.
        val group = items[index] as AiHistorySearchHitGroup
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Keyed on the callback and the group, so the same click object is reused across
            // recompositions until either of them changes.
            val titleClick = remember(onGroupTitleClick, group) { AiHistoryGroupTitleClick(onGroupTitleClick, group) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(inputBackground)
                    .noRippleClick(onClick = titleClick)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // An empty or whitespace-only title shows the untitled string resource instead,
                // and a long title is cut to two lines with an ellipsis.
                Text(
                    text = group.title.ifBlank { stringResource(R.string.assistant_conversation_untitled) },
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only hits with a non-blank snippet are listed under the title
            val hitsForDisplay = group.hits.filter { !it.snippet.isNullOrBlank() }
            // The spacer is added only when at least one card follows, so a group whose hits all
            // lack snippets shows just its title. For example, hits with snippets "a", null and
            // "b" give two cards.
            if (hitsForDisplay.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Each kept hit becomes a match labelled "summary". Its highlight ranges are
                // copied with start and end unchanged, and a null highlight list stays null.
                hitsForDisplay.forEach { h ->
                    val match = UserContentSearchFieldMatchResp(
                        fieldLabel = "summary",
                        snippet = h.snippet,
                        highlights = h.highlights?.map { hl ->
                            UserContentSearchHighlightResp(start = hl.start, end = hl.end)
                        },
                    )
                    // Keyed on each hit, so every card keeps its own click object across
                    // recompositions.
                    val hitClick = remember(onHitClick, h) { AiHistoryHitClick(onHitClick, h) }
                    SearchMatchSnippetCard(
                        match = match,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        onClick = hitClick,
                    )
                }
            }
        }
    }
}
