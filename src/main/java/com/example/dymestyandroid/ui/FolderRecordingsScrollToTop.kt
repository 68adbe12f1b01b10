/*
 * Scrolls whichever list is showing, either the remote search hits or the regular list, back to
 * its first item.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState

/** 滚到列表顶部。 */
internal suspend fun scrollToTop(
    inRemoteSearch: Boolean,
    searchHitsListState: LazyListState,
    listState: LazyListState,
) {
    val l = if (inRemoteSearch) searchHitsListState else listState
    runCatching { l.scrollToItem(0) }
}
