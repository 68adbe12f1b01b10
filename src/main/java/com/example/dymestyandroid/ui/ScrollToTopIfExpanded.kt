/*
 * Scrolls a lazy list back to its first item, but only when expanded is true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState

/** 履歴が展開されたらリスト先頭へスクロールする */
internal suspend fun scrollToTopIfExpanded(expanded: Boolean, listState: LazyListState) {
    if (expanded) listState.scrollToItem(0)
}
