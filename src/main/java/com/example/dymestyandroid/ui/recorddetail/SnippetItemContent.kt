/*
 * Composable renderer that draws items[index] as a full-width snippet card with 8dp bottom
 * spacing, passing that hit to onHitClick when the card is clicked.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SnippetItemContent(
    private val items: List<RecordDetailSearchHit>,
    private val onHitClick: (RecordDetailSearchHit) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hit = items[index]
        // The trailing lambda captures this hit, so a click reports the row's own item.
        RecordDetailSearchSnippetCard(
            hit.snippet,
            hit.snippetHighlightRange,
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        ) { onHitClick(hit) }
    }
}
