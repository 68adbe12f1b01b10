package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 候補リストの各行を [CandidateCard] で描画する */
internal fun reviewContentItemBody(
    items: List<AiCorrectListItem>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val item = items[index]
    CandidateCard(item)
}
