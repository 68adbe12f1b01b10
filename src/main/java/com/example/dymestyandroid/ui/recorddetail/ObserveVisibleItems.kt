/*
 * Watches the list's layout and raises visibleCount by 20, never past filteredHits.size, when the
 * last visible row nears the end; it suspends until its coroutine is cancelled.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 依 LazyColumn 可見區加載更多。
 *
 * @param listState 清單狀態
 * @param filteredHits 篩選後命中
 * @param visibleCount 目前顯示筆數 mutable state
 */
suspend fun observeVisibleItems(
    listState: LazyListState,
    filteredHits: List<RecordDetailSearchHit>,
    visibleCount: MutableIntState,
) {
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // Pairs the last index with the total so distinctUntilChanged passes only real layout
        // changes; -1 means no row is visible.
        lastVisibleIndex to layoutInfo.totalItemsCount
    }
        .distinctUntilChanged()
        .collect { (lastVisibleIndex, totalItemsCount) ->
            if (totalItemsCount <= 0) return@collect
            // 捲到倒數 3 筆內時再多顯示 20 筆
            val thresholdIndex = totalItemsCount - 3
            if (lastVisibleIndex >= thresholdIndex && visibleCount.intValue < filteredHits.size) {
                // Example: 40 rows, last visible index 37 (threshold 37), count 40, 50 hits, so 40
                // + 20 is capped to 50.
                visibleCount.intValue = (visibleCount.intValue + 20).coerceAtMost(filteredHits.size)
            }
        }
}
