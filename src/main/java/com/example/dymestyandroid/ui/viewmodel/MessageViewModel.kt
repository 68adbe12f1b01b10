/*
 * Holds the user-message screen state in one StateFlow and keeps it in step with a paged server
 * API and a per-uid local cache in MessagePrefs. loadLocalMessages seeds the list from the cache,
 * while loadPage, refresh and loadMore fetch pages of 20 and either replace the list or append to
 * it. The mark-read and delete paths change the list and unread count locally, persist the result,
 * and then reconcile with the server. Every write replaces the snapshot through copy on
 * _uiState.value, so all coroutines in viewModelScope act on the latest state.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.DeleteUserMessageReq
import com.example.dymestyandroid.api.PagePayload
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.UserMessageDTO
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.MessagePrefs
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 用户消息 ViewModel
 */
class MessageViewModel : ViewModel() {

    /**
     * Single source of truth for the screen; no field is mutated in place, every change publishes
     * a new copy.
     */
    private val _uiState = MutableStateFlow(MessageUiState())
    val uiState: StateFlow<MessageUiState> = _uiState.asStateFlow()

    private val service = ApiProvider.service

    /**
     * A uid of zero or below means no cache key, so nothing is read; isLoading is never touched
     * here.
     */
    fun loadLocalMessages(context: Context, uid: Long) {
        if (uid <= 0L) {
            Timber.tag(TAG).d("uid=$uid，跳过加载本地消息")
            return
        }
        viewModelScope.launch {
            // 从本地缓存恢复消息列表
            val cached = MessagePrefs.loadMessages(context, uid)
            // An empty cache leaves the state alone, so it cannot wipe items a page load has
            // already set; the unread count comes from the cached isRead flags, not from the
            // server.
            if (cached.isNotEmpty()) {
                _uiState.value = _uiState.value.copy(
                    items = cached,
                    unreadCount = cached.count { !it.isRead }.toLong()
                )
            }
        }
    }

    fun loadPage(
        context: Context,
        uid: Long,
        reset: Boolean = false,
        isRefreshing: Boolean = false
    ) {
        val state = _uiState.value
        // A second request while one is in flight is dropped, not queued, so only one page request
        // runs at a time.
        if (state.isLoading) {
            Timber.tag(TAG).d("loadPage skipped: already loading")
            return
        }
        // reset bypasses the lastPage guard, which is what lets refresh work after the end of the
        // list was reached.
        if (!reset && state.lastPage) {
            Timber.tag(TAG).d("loadPage skipped: lastPage=true")
            return
        }

        val requestPage = if (reset) 1 else state.nextPage
        Timber.tag(TAG).d(
            "loadPage START: uid=%d, requestPage=%d, reset=%b, isRefreshing=%b",
            uid, requestPage, reset, isRefreshing
        )

        if (reset) {
            // Pagination is rewound before the request but items are kept, so the list stays
            // visible until page 1 arrives; isRefreshing is ORed so a flag already set by refresh
            // survives.
            _uiState.value = state.copy(
                isLoading = true,
                isRefreshing = isRefreshing || state.isRefreshing,
                error = null,
                nextPage = 1,
                lastPage = false
            )
        } else {
            _uiState.value = state.copy(isLoading = true, error = null)
        }

        viewModelScope.launch {
            try {
                val response = service.listMessages(0L, requestPage, 20).handle()
                // A response without data is handled as an empty page.
                val pageData = response.data ?: PagePayload()
                val isLast = MessagePagination.resolveIsLastPage(
                    payload = pageData,
                    requestPage = requestPage
                )
                // Items are read again after the await, so deletions or read marks made while the
                // request ran are not lost.
                val currentItems = _uiState.value.items

                if (!reset) {
                    // append：按 id 去重，丢弃重复项
                    val existingIds = currentItems.map { it.id }.toSet()
                    val newItems = pageData.content.filter { it.id !in existingIds }
                    // If every row was already present, only the pagination flags advance: items
                    // and cache stay as they were.
                    if (newItems.isEmpty()) {
                        Timber.tag(TAG).d("append page=%d dedup empty, isLast=%b", requestPage, isLast)
                        finishLoading(lastPage = isLast, nextPage = if (!isLast) requestPage + 1 else _uiState.value.nextPage)
                        return@launch
                    }
                    // Example: existing ids 1,2,3 and page ids 3,4 give 1,2,3,4; when page 3 is
                    // not last, nextPage becomes 4.
                    val merged = currentItems + newItems
                    persistAndUpdateState(context, uid, merged, isLast, if (!isLast) requestPage + 1 else _uiState.value.nextPage)
                    Timber.tag(TAG).d(
                        "loadPage append SUCCESS: items=%d, nextPage=%d, lastPage=%b",
                        merged.size, _uiState.value.nextPage, _uiState.value.lastPage
                    )
                } else {
                    // reset：直接用第一页数据替换，按 id 去重
                    val dedup = pageData.content.distinctBy { it.id }
                    // A reset that hits the last page sets nextPage back to 1, while a non-last
                    // page 1 gives nextPage 2.
                    persistAndUpdateState(context, uid, dedup, isLast, if (!isLast) requestPage + 1 else 1)
                    Timber.tag(TAG).d(
                        "loadPage reset SUCCESS: items=%d, nextPage=%d, lastPage=%b",
                        dedup.size, _uiState.value.nextPage, _uiState.value.lastPage
                    )
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "loadPage FAILED")
                // On failure items, nextPage and lastPage are unchanged, so the next loadMore asks
                // for the same page again; loaded is set so the UI can leave its initial state.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = e.message ?: "加载失败",
                    hasLoadedOnce = true
                )
            }
        }
    }

    fun refresh(context: Context, uid: Long) {
        val state = _uiState.value
        // Ignored while any load or refresh runs; isRefreshing is raised first so the indicator
        // shows at once.
        if (state.isRefreshing || state.isLoading) return
        _uiState.value = state.copy(isRefreshing = true)
        loadPage(context, uid, reset = true, isRefreshing = true)
    }

    fun loadMore(context: Context, uid: Long) {
        loadPage(context, uid, reset = false)
    }

    fun markRead(context: Context, uid: Long, id: Long) {
        viewModelScope.launch {
            try {
                val result = service.markRead(id, 0L).handle()
                // The local list changes only after the server answers true; an existing readAt is
                // kept and the count is floored at zero.
                if (result.data == true) {
                    val updated = _uiState.value.items.map { dto ->
                        if (dto.id == id) dto.copy(isRead = true, readAt = dto.readAt ?: Instant.now().toString()) else dto
                    }
                    _uiState.value = _uiState.value.copy(
                        items = updated,
                        unreadCount = (_uiState.value.unreadCount - 1).coerceAtLeast(0)
                    )
                    if (uid > 0) MessagePrefs.saveMessages(context, uid, updated)
                    // Signals through shared preferences that the unread state changed, for
                    // readers of "app_state".
                    context.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("has_unread_dirty", true).apply()
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "markRead failed")
            }
        }
    }

    fun markAllRead(context: Context, uid: Long) {
        viewModelScope.launch {
            // Optimistic: every item is marked read and saved before the server is asked.
            val updated = _uiState.value.items.map { dto ->
                dto.copy(isRead = true, readAt = dto.readAt ?: Instant.now().toString())
            }
            _uiState.value = _uiState.value.copy(items = updated, unreadCount = 0L)
            if (uid > 0) MessagePrefs.saveMessages(context, uid, updated)
            context.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("has_unread_dirty", true).apply()

            try {
                val result = service.markAllRead(0L).handle()
                if (result.code != 200) {
                    Timber.tag(TAG).w("markAllRead rejected: code=%d, message=%s", result.code, result.message)
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "markAllRead failed")
            } finally {
                // Runs whatever the server said, replacing the optimistic state with page 1 and
                // the server count; the reload is skipped if a load is already in progress.
                loadPage(context, uid, reset = true)
                loadUnreadCount(uid)
            }
        }
    }

    fun loadUnreadCount(uid: Long) {
        viewModelScope.launch {
            try {
                // A missing count is published as zero.
                val count = service.unreadCount(0L).handle().data ?: 0L
                _uiState.value = _uiState.value.copy(unreadCount = count)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "loadUnreadCount failed")
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun deleteMessage(context: Context, uid: Long, id: Long) {
        deleteMessages(context, uid, setOf(id))
    }

    fun deleteMessages(context: Context, uid: Long, ids: Set<Long>) {
        if (ids.isEmpty()) return

        viewModelScope.launch {
            val currentItems = _uiState.value.items
            val deletedItems = currentItems.filter { it.id in ids }
            // Ids not in the current list are ignored; if none match nothing changes and the
            // server is not called.
            if (deletedItems.isEmpty()) return@launch

            val remainingItems = currentItems.filter { it.id !in ids }
            val deletedUnreadCount = deletedItems.count { !it.isRead }

            // Items are removed at once and the unread count drops only by the deleted items that
            // were unread, never below zero.
            _uiState.value = _uiState.value.copy(
                items = remainingItems,
                unreadCount = (_uiState.value.unreadCount - deletedUnreadCount).coerceAtLeast(0)
            )
            context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("has_unread_dirty", true)
                .apply()

            if (uid > 0) {
                // The cache write runs in a child coroutine, so the server call does not wait for
                // it.
                launch { MessagePrefs.saveMessages(context, uid, remainingItems) }
            }

            // runCatching turns any thrown error into null, which is then handled like a non-200
            // answer.
            val response = runCatching {
                service.deleteMessage(DeleteUserMessageReq(ids = ids.toList())).handle()
            }.getOrNull()

            if (response?.code == 200) {
                loadPage(context, uid, reset = true, isRefreshing = true)
                loadUnreadCount(uid)
                return@launch
            }

            Timber.tag(TAG).w(
                "deleteMessages failed: ids=%s code=%d message=%s",
                ids,
                response?.code,
                response?.message
            )
            // Rollback works on the latest list and re-adds only deleted items that are not
            // already back in it.
            val latestItems = _uiState.value.items
            val latestIds = latestItems.mapTo(HashSet()) { it.id }
            val restoredItems = deletedItems.filter { it.id !in latestIds }
            if (restoredItems.isEmpty()) return@launch

            // Restored items go back to their index in the snapshot taken before deletion; ids
            // absent from that snapshot get a null key and sortedBy puts them first. Example:
            // snapshot A,B,C with B deleted and latest A,C gives A,B,C again.
            val order = currentItems.mapIndexed { index, item -> item.id to index }.toMap()
            val restoredList = (latestItems + restoredItems).sortedBy { order[it.id] }
            val restoredUnreadCount = restoredItems.count { !it.isRead }
            _uiState.value = _uiState.value.copy(
                items = restoredList,
                unreadCount = _uiState.value.unreadCount + restoredUnreadCount
            )
            if (uid > 0) {
                MessagePrefs.saveMessages(context, uid, restoredList)
            }
        }
    }

    /**
     * Replaces the whole list; unread is taken from its isRead flags once the last page is loaded,
     * otherwise the known count is kept unless the loaded rows show more. An empty list is not
     * saved, so the cache keeps its previous content.
     */
    private suspend fun persistAndUpdateState(
        context: Context,
        uid: Long,
        newList: List<UserMessageDTO>,
        isLast: Boolean,
        nextPage: Int
    ) {
        if (newList.isNotEmpty() && uid > 0) {
            MessagePrefs.saveMessages(context, uid, newList)
        }
        val loadedUnread = newList.count { !it.isRead }.toLong()
        val newUnread = if (isLast) loadedUnread else maxOf(loadedUnread, _uiState.value.unreadCount)
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            isRefreshing = false,
            error = null,
            items = newList,
            nextPage = nextPage,
            lastPage = isLast,
            unreadCount = newUnread,
            hasLoadedOnce = true
        )
    }

    /**
     * Ends a load without touching items or unreadCount.
     */
    private fun finishLoading(lastPage: Boolean, nextPage: Int) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            isRefreshing = false,
            error = null,
            nextPage = nextPage,
            lastPage = lastPage,
            hasLoadedOnce = true
        )
    }

    companion object {
        private const val TAG = "MessageViewModel"
    }
}
