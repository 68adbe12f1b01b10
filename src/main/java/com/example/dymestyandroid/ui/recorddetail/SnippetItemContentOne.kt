/*
 * Composable renderer that shows the hit at index as a full-width snippet card with 8dp below it,
 * and calls onHitClick with that hit on click.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SnippetItemContentOne(
    private val items: List<RecordDetailSearchHit>,
    private val onHitClick: (RecordDetailSearchHit) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hit = items[index]
        // The click lambda closes over this row's hit, so each card reports its own item.
        RecordDetailSearchSnippetCard(
            hit.snippet,
            hit.snippetHighlightRange,
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        ) { onHitClick(hit) }
    }
}
