/*
 * After a conversation is entered silently, records which user, source and conversation
 * older-history paging refers to. It then computes where the next local and remote older loads
 * start and whether more older history exists.
 */
package com.example.dymestyandroid.ui.viewmodel

import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.update

internal fun AssistantChatViewModel.applySilentHistoryEnterSync(
    expectedUiGeneration: Long,
    activeSelectedConversationId: String,
    activeUserId: String,
    activeSourceType: String,
    silentTotalCachedItems: Int,
    silentTotalPages: Int,
) {
    // A stale call changes no paging state.
    if (!isHistorySyncActive(expectedUiGeneration, activeSelectedConversationId)) return
    olderHistoryUserId = activeUserId
    olderHistorySourceType = activeSourceType
    olderHistoryConversationId = activeSelectedConversationId
    val uiCount = _uiState.value.messages.size
    // For example, 50 cached items with 20 shown gives offset 30. If the UI shows more items than
    // the cache holds, the offset clamps to 0.
    nextLocalOlderOffset = (silentTotalCachedItems - uiCount).coerceAtLeast(0)
    // For example, 3 pages gives 2, while 1 or 0 pages gives 0, which counts as no remote older
    // page.
    nextRemoteOlderPage = (silentTotalPages - 1).coerceAtLeast(0)
    _uiState.update {
        it.copy(hasOlderHistory = nextLocalOlderOffset > 0 || nextRemoteOlderPage >= 1)
    }
}
