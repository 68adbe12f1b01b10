package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserMessageDTO

/**
 * Paging starts at page 1. Once lastPage is true, hasMore and loadingMore both read false, even
 * while isLoading is set.
 */
data class MessageUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val items: List<UserMessageDTO> = emptyList(),
    val nextPage: Int = 1,
    val lastPage: Boolean = false,
    val unreadCount: Long = 0,
    val hasLoadedOnce: Boolean = false
) {
    val hasMore: Boolean get() = !lastPage
    // Initial load: nothing shown yet and no page has ever arrived
    val loading: Boolean get() = isLoading && items.isEmpty() && !hasLoadedOnce
    // Loading a further page below items that are already shown
    val loadingMore: Boolean get() = isLoading && !isRefreshing && items.isNotEmpty() && !lastPage
}
