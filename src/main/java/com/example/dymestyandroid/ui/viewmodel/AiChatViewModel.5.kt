/*
 * Keeps an AI chat screen's message list in step with the server. The reload method fetches the
 * active session's full message list on the IO dispatcher and turns it into bubbles. It then
 * carries suggestions over from the current bubbles and from the last stream, records message ids,
 * and writes the result to UI state and local storage. A generation counter, the session id and
 * the streaming flags are checked again after the fetch, so stale results are dropped. A failed
 * fetch on an empty screen falls back to locally stored messages.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.normalizeApiMessagesForDisplay
import com.example.dymestyandroid.data.aichat.preserveLocalTrailingAssistantAnswerIfMissingFromApi
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = getApplication<Application>()

    private val repository = AiChatRepository()
    private val streamCtrl = AiChatStreamController()

    private val _uiState = MutableStateFlow(AiChatUiState())
    /** 最近一次流式返回的 suggestions，reloadMessagesFromApi 完成后补回最后一条 assistant 气泡 */
    private var lastStreamSuggestions: List<String>? = null
    /**
     * Captured when a reload starts and compared after the fetch returns; any mismatch discards
     * the fetched result without touching state.
     */
    private var sessionGeneration = 0

    /**
     * Suspend：是否已经拿到了有效数据。
     *
     * 行为：
     * - 始终先信任 API，把它当作最新的全量据源。
     * - 必须在调用前抓好 sessionId + sessionGeneration 双 guard，避免 session 切换后写错位置。
     * - 未拿到有效数据且界面没有消息时，回落到本地缓存。
     *
     * 返回值：true 表示拿到了“服务器确认”的数据，否则为 false。
     */
    private suspend fun reloadMessagesFromApiLocked(): Boolean {
        // While a stream is running in either the UI state or the controller, nothing is fetched
        // and false is returned.
        if (_uiState.value.streaming || streamCtrl.isStreaming()) return false
        val generation = sessionGeneration
        val sid = _uiState.value.activeSessionId.trim()
        // A blank or whitespace-only id clears the list and reports that no server data was
        // obtained.
        if (sid.isEmpty()) {
            setState { it.copy(uiMessages = emptyList()) }
            return false
        }
        // runCatching turns a thrown exception into a failed result, so errors take the
        // local-cache path below instead of propagating.
        val result = withContext(Dispatchers.IO) { runCatching { repository.getAllMessageList(sid) } }
        // Returning here also skips the local fallback, because it would otherwise write into a
        // different session.
        if (generation != sessionGeneration) return false
        result.onSuccess { resp ->
            if (resp.code == 200 && resp.data != null) {
                if (generation == sessionGeneration && _uiState.value.activeSessionId.trim() == sid) {
                    val before = _uiState.value.uiMessages
                    // Only assistant bubbles that have both a messageId and non-empty suggestions
                    // contribute; for example, a bubble with id m1 and two suggestions yields m1
                    // mapped to those two.
                    val prevSuggestions = before
                        .asSequence()
                        .filter { it.role.equals("assistant", ignoreCase = true) }
                        .mapNotNull { b -> b.messageId?.let { mid -> if (b.suggestions.isEmpty()) null else mid to b.suggestions } }
                        .toMap()
                    val saved = lastStreamSuggestions
                    val apiMapped = mapApiMessagesToUi(
                        normalizeApiMessagesForDisplay(resp.data!!.content),
                        sid,
                        appCtx
                    ).map { m ->
                        if (!m.role.equals("assistant", ignoreCase = true)) return@map m
                        val mid = m.messageId
                        val carry = if (mid != null) prevSuggestions[mid] else null
                        if (carry != null) m.copy(suggestions = carry) else m
                    }
                    val merged = mergeApiWithPrevMessageIds(before, apiMapped)
                    // If merged has five bubbles and the last assistant is at index 3, only index
                    // 3 receives the saved stream suggestions, replacing any carried-over ones.
                    val lastAssistantIndex = merged.indexOfLast { it.role.equals("assistant", ignoreCase = true) }
                    val mergedWithSavedSuggestions = if (lastAssistantIndex >= 0 && saved != null) {
                        merged.mapIndexed { i, m -> if (i == lastAssistantIndex) m.copy(suggestions = saved) else m }
                    } else {
                        merged
                    }
                    // 写入消息ID缓存
                    for (m in mergedWithSavedSuggestions) {
                        val mid = m.messageId ?: continue
                        AiChatMessageIdCache.remember(appCtx, sid, m.role, m.content, mid)
                    }
                    // The count is used only for the warning log; bubbles without an id are still
                    // written to state.
                    val missingIds = mergedWithSavedSuggestions.count { m ->
                        m.role.equals("assistant", ignoreCase = true) && m.content.isNotBlank() && m.messageId == null
                    }
                    if (missingIds > 0) {
                        Timber.tag("AiChatViewModel").w(
                            "%s",
                            "reloadMessagesFromApi: $missingIds assistant bubbles missing messageId session=$sid"
                        )
                    }
                    val withPreservedTail = preserveLocalTrailingAssistantAnswerIfMissingFromApi(before, mergedWithSavedSuggestions)
                    val withStableKeys = mergeReloadPreservingStableKeys(before, withPreservedTail)
                    // The index is recomputed because the two merges above may have changed the
                    // list. Saved suggestions are reapplied only when they were also applied
                    // before those merges.
                    val newLastAssistantIndex = withStableKeys.indexOfLast { it.role.equals("assistant", ignoreCase = true) }
                    val next = if (lastAssistantIndex >= 0 && saved != null && newLastAssistantIndex >= 0) {
                        withStableKeys.mapIndexed { i, m -> if (i == newLastAssistantIndex) m.copy(suggestions = saved) else m }
                    } else {
                        withStableKeys
                    }
                    // All guards are checked once more, so state and local storage are written
                    // only for the same session with no stream in progress.
                    if (!_uiState.value.streaming && !streamCtrl.isStreaming() && generation == sessionGeneration && _uiState.value.activeSessionId.trim() == sid) {
                        setState { it.copy(uiMessages = next) }
                        persistMessagesToLocal(sid, next)
                    }
                }
            }
        }
        // Any 200 response returns true, even when data was null or the state write was skipped.
        if (result.getOrNull()?.code == 200) return true

        // The fallback runs only when nothing is on screen, so cached messages never replace
        // visible ones.
        if (_uiState.value.uiMessages.isEmpty() && generation == sessionGeneration && _uiState.value.activeSessionId.trim() == sid) {
            val local = loadMessagesFromLocal(sid)
            if (local.isNotEmpty()) setState { it.copy(uiMessages = local) }
        }
        return false
    }

    private companion object
}
