/*
 * Renders one search hit as a row of a lazy list: a rounded, tappable title card, then up to five
 * match snippet cards. The lazy list calls it with an index, and it reads that hit from items.
 * titleOnlyBody decides whether any snippets are shown at all. Taps on the title card call
 * onHitClick with null as the match. Taps on a snippet call onHitClick with that snippet's own
 * match.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.ui.theme.inputBackground
import com.example.dymestyandroid.ui.theme.textPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import kotlin.jvm.internal.Lambda

@Suppress("unused")
private class ContentSearchHitItemContent(
    private val items: List<UserContentSearchHitItemResp>,
    private val titleOnlyBody: Boolean,
    private val onHitClick: (UserContentSearchHitItemResp, UserContentSearchFieldMatchResp?) -> Unit,
) : Lambda<Unit>(2), @Composable (LazyItemScope, Int) -> Unit {

    /** 每条命中事项最多展示的匹配摘要条数。 */
    private val CONTENT_SEARCH_DEFAULT_VISIBLE_SNIPPETS = 5

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the list's item count must equal
        // items.size.
        val hit = items[index]
        // Null matches become an empty list, so such a hit shows only its title card.
        val allM = hit.matches.orEmpty()
        // For example, a hit with 8 matches shows the first 5 when titleOnlyBody is false, and
        // none when it is true.
        val visibleMatches = when {
            titleOnlyBody -> emptyList()
            else -> allM.take(CONTENT_SEARCH_DEFAULT_VISIBLE_SNIPPETS)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp),
        ) {
            Box(
                modifier = with(UiUtil) {
                    // with(UiUtil) brings noRippleClick into scope. The clip comes before the
                    // background so the fill is rounded, and the click is set before the inner
                    // padding so the padded area is tappable too.
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(inputBackground)
                        .noRippleClick { onHitClick(hit, null) }
                }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // A null title renders as empty text, capped at two lines with an ellipsis.
                Text(
                    text = hit.title.orEmpty(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The spacer is added only when snippets follow, so a title-only hit has no trailing
            // gap.
            if (visibleMatches.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Each snippet's click passes its own match, which lets the caller tell which
                // snippet was tapped.
                visibleMatches.forEachIndexed { _, m ->
                    SearchMatchSnippetCard(
                        match = m,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        onClick = { onHitClick(hit, m) },
                    )
                }
            }
        }
    }
}
