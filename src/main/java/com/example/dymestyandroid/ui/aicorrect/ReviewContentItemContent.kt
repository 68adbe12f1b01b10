/*
 * Renders the entry at an index as a candidate card, and the index must fall inside items or the
 * lookup throws.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ReviewContentItemContent(
    private val items: List<AiCorrectListItem>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        CandidateCard(item)
    }
}
