/*
 * Suspend block, usable with launch, that jumps the list straight to item target without
 * animation; the scope is not used.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class CountryScrollToItemAction(
    private val listState: LazyListState,
    private val target: Int
) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        listState.scrollToItem(target)
    }
}
