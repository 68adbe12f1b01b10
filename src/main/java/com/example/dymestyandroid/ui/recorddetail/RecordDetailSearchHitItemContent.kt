/*
 * Renders one lazy-list row of search hits: called with a row index, it picks that hit and shows
 * its highlighted snippet card.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 搜尋命中清單的 item 內容：依索引取出命中並顯示摘要卡片。 */
class RecordDetailSearchHitItemContent(
    private val items: List<RecordDetailSearchHit>,
    private val onHitClick: (RecordDetailSearchHit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: index lies within items, otherwise this throws.
        val hit = items[index]
        // The click lambda captures this row's hit, so taps report it.
        RecordDetailSearchSnippetCard(
            snippet = hit.snippet,
            highlightRange = hit.snippetHighlightRange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            onClick = { onHitClick(hit) },
        )
    }
}
