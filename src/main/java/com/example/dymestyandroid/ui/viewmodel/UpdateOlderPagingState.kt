/*
 * Recomputes whether older history remains after a paging attempt and always clears the loading
 * flag.
 */
package com.example.dymestyandroid.ui.viewmodel

import kotlinx.coroutines.flow.update

private suspend fun AssistantChatViewModel.updateOlderPagingState(sid: String) {
    // For example, local offset 0 with remote page 0 gives false, while offset 3 alone gives true.
    val hasMore = nextLocalOlderOffset > 0 || nextRemoteOlderPage >= 1
    _uiState.update { cur ->
        // The loading flag is cleared either way; paging info is only applied to the same session.
        if (cur.sessionId.trim() != sid) {
            cur.copy(loadingOlderHistory = false)
        } else {
            cur.copy(hasOlderHistory = hasMore, loadingOlderHistory = false)
        }
    }
}
