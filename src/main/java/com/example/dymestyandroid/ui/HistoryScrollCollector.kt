/*
 * On each pair of first visible index and scroll-in-progress flag, decides whether to ask the view
 * model for an older history page. Before asking, it records the id of an anchor message and the
 * current pixel offset in state owned by the caller, for use once older messages are prepended.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryScrollCollector(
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
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(pair: Pair<Int, Boolean>) {
        val idx = pair.first
        val isScrollInProgress = pair.second
        // 滚动进行中时标记用户已翻阅历史
        if (isScrollInProgress) userHasScrolledHistory.value = true
        // Until the user has scrolled at least once, an opening position near the top never starts
        // a load.
        if (!userHasScrolledHistory.value) return
        // 距顶 3 条内才加载更早一页
        if (idx > 3) return
        // Skips when nothing older exists, a page is already loading, a reply is streaming, or a
        // jump to a message is pending.
        if (!currentHasOlder.value || currentLoadingOlder.value || currentStreaming.value || currentScrollToMsgId.value != null) return
        val list = currentMessages.value
        if (list.isEmpty()) return
        // Keeps the anchor inside the list: with index 3 and only 2 messages, the anchor is
        // message 1.
        val anchorListIdx = idx.coerceIn(0, list.lastIndex)

        pendingPrependAnchorId.value = list[anchorListIdx].id
        pendingPrependAnchorOffset.value = listState.firstVisibleItemScrollOffset

        chatVm.loadOlderHistoryPage()
    }
}
