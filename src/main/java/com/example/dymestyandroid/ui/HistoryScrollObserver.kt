/*
 * Watches the list's first visible index and scroll-in-progress flag as a snapshot flow, and
 * passes each change to HistoryScrollCollector, which decides whether to load older history.
 * invoke suspends until its coroutine is cancelled, because collecting a snapshot flow never
 * finishes on its own.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel

internal class HistoryScrollObserver(
    private val listState: LazyListState,
    private val chatVm: AssistantChatViewModel,
    private val userHasScrolledHistory: MutableState<Boolean>,
    private val currentHasOlder: State<Boolean>,
    private val currentLoadingOlder: State<Boolean>,
    private val currentStreaming: State<Boolean>,
    private val currentScrollToMsgId: State<Long?>,
    private val currentMessages: State<List<ChatMessage>>,
    private val pendingPrependAnchorId: MutableState<String?>,
    private val pendingPrependAnchorOffset: MutableState<Int>
) {
    suspend operator fun invoke() {
        // snapshotFlow emits only when the pair differs from the last one, so frames where neither
        // the index nor the flag changes do not rerun the checks.
        snapshotFlow { listState.firstVisibleItemIndex to listState.isScrollInProgress }
            .collect(
                HistoryScrollCollector(
                    listState,
                    chatVm,
                    userHasScrolledHistory,
                    currentHasOlder,
                    currentLoadingOlder,
                    currentStreaming,
                    currentScrollToMsgId,
                    currentMessages,
                    pendingPrependAnchorId,
                    pendingPrependAnchorOffset,
                )
            )
    }
}
