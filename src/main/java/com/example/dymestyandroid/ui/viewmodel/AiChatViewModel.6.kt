/*
 * Loads the AI chat session list into view state, either from the server through AiChatRepository
 * or from the local AiChatSessionStore. Both the network and the disk reads run on the IO
 * dispatcher, and any failure becomes a false return. The remote path can show and hide a
 * side-sheet spinner around the request, and passes a successful page to applySessionsListFromApi.
 * The local path reads up to 50 cached sessions under a key built from the chat type and the
 * business id.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.AiChatSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AiChatViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val appCtx = getApplication<Application>()
    private val repository = AiChatRepository()
    private var resourceBound: Boolean = false

    suspend fun loadSessionListOnly(
        chatTypeFilter: String?,
        showSideSheetSpinner: Boolean,
    ): Boolean {
        // When resourceBound is set but no recording server id is available, the list is cleared
        // and no request is made.
        if (resourceBound && getRecordingServerIdForApi() == null) {
            setState {
                it.copy(
                    sessionListLoading = false,
                    sessionList = emptyList(),
                    sessionListTotalElements = 0,
                )
            }
            return false
        }
        if (showSideSheetSpinner) {
            setState { it.copy(sessionListLoading = true) }
        }
        val response = withContext(Dispatchers.IO) {
            // Any thrown exception becomes a null response, so it takes the same false path as a
            // non-200 reply.
            runCatching {
                repository.getSessionsList(chatTypeFilter, getRecordingServerIdForApi())
            }.getOrNull()
        }
        // The spinner is cleared before the response is checked, so it stops on success and on
        // failure alike.
        if (showSideSheetSpinner) {
            setState { it.copy(sessionListLoading = false) }
        }
        // Only code 200 with non-null data counts as success; otherwise the current list is left
        // unchanged.
        if (response?.code == 200 && response.data != null) {
            val back = response.data!!
            applySessionsListFromApi(
                chatTypeFilter = chatTypeFilter,
                businessId = getRecordingServerIdForApi(),
                sessions = back.content,
                totalElements = back.totalElements,
            )
            return true
        }
        return false
    }

    /**
     * 从本地缓存读取会话列表（最多 50 条）。
     * [chatTypeFilter] 默认 = [getChatTypeForApi]；为 null 或空白时不按 chatType 过滤（键中记为 `*`）。
     * 返回本地是否有数据；为空时仅在 [replaceWhenEmpty] 为 true 时清空列表。
     */
    suspend fun loadSessionListFromLocal(
        chatTypeFilter: String? = getChatTypeForApi(),
        replaceWhenEmpty: Boolean = false,
    ): Boolean {
        // 本地缓存键：chatType（空白为 *）#businessId（无则 -1）
        val localCacheKey = run {
            // For example, the filter " chat " with no server id gives the key "chat#-1", and a
            // null or blank filter gives "*#-1".
            val ct = chatTypeFilter?.trim()?.takeIf { it.isNotBlank() } ?: "*"
            val bid = getRecordingServerIdForApi() ?: -1L
            "$ct#$bid"
        }
        val synced = withContext(Dispatchers.IO) {
            runCatching {
                AiChatSessionStore.list(
                    appCtx,
                    localCacheKey,
                    50,
                )
            }.getOrDefault(emptyList())
        }
        // A failed read yields an empty list, so by default it leaves the displayed sessions in
        // place.
        if (synced.isNotEmpty() || replaceWhenEmpty) {
            setState { it.copy(sessionList = synced, sessionListTotalElements = synced.size) }
        }
        return synced.isNotEmpty()
    }

}
