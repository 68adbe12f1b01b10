/*
 * Reloads the message history of the current assistant chat session and keeps the paging state for
 * older history. reloadMessages takes one of three paths. The legacy path fetches a full message
 * list. The cache-first path shows the newest local rows and then schedules a silent network sync.
 * The remote path fetches detail pages and may load the remaining pages later. Every path captures
 * streamGeneration and the trimmed sessionId before each suspend point and checks them again
 * afterwards, so results from a superseded session or stream are dropped. The older-history fields
 * act as a cursor that only the cache-first path sets.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.AssistantEnterPerf
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appCtx: Context = application.applicationContext
    private val repository: AiChatRepository
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    /** 用于丢弃过期请求的返回结果。 */
    private var streamGeneration: Long = 0L
    /**
     * Cancelled and cleared at the start of every non-legacy reload, so background page loads from
     * an earlier reload cannot write into the new one.
     */
    private var historyRemainingJob: Job? = null
    private var olderHistoryLoadJob: Job? = null
    /**
     * Consumed by the next reload and reset to null before any suspension, so an anchor applies to
     * exactly one reload.
     */
    private var pendingAnchorMessageId: Long? = null
    /**
     * Set in the cache-first path to the number of cached messages older than the shown tail. For
     * example, 180 cached with 50 shown gives 130.
     */
    private var nextLocalOlderOffset = 0
    private var nextRemoteOlderPage = 0
    /**
     * These three are written together and only when a cache-first tail is shown; they fix which
     * conversation the older-history cursor belongs to.
     */
    private var olderHistoryUserId: String? = null
    private var olderHistorySourceType: String? = null
    private var olderHistoryConversationId: String? = null

    /**
     * Returns true when rows were applied or handed to a scheduled load. Returns false for a blank
     * session, a missing user, a stale result, a reported detail error or any exception.
     * expectedGeneration lets a caller pin a generation it captured earlier. For example, if a
     * caller passes 3 and a new stream raises streamGeneration to 4, the reload discards its
     * result.
     */
    suspend fun reloadMessages(
        preserveScheduleCards: Boolean = false,
        expectedGeneration: Long? = null,
        cacheFirst: Boolean = false
    ): Boolean {
        return try {
            val sid = _uiState.value.sessionId.trim()
            if (sid.isEmpty()) {
                return false
            }
            val historySourceType = _uiState.value.historySourceType
            val chatType = _uiState.value.chatType
            val genAtStart = expectedGeneration ?: streamGeneration
            val anchorAtStart = pendingAnchorMessageId
            pendingAnchorMessageId = null

            // 旧入口兼容：没有稳定 history sourceType 时维持旧逻辑。
            if (historySourceType.isBlank() && !chatType.equals("voice", ignoreCase = true)) {
                val resp = withContext(Dispatchers.IO) { repository.getAllMessageList(sid) }
                val legacyRows: List<MessageList> =
                    if (resp.code == 200) resp.data?.content.orEmpty() else emptyList()
                if (streamGeneration != genAtStart || _uiState.value.sessionId.trim() != sid) {
                    Timber.tag("AssistantChatVM").i("reloadMessages discarded stale generation genAtStart=$genAtStart currentGen=$streamGeneration")
                    return false
                }
                applyMessageRowsPreferBackground(
                    rows = legacyRows,
                    preserveScheduleCards = preserveScheduleCards,
                    sourceType = historySourceType,
                    conversationId = sid,
                    selectedResources = null,
                    scheduleFlushReason = "reload_legacy_list"
                )
                return true
            }

            // Only a voice chat can reach this point with a blank source type, because a blank
            // non-voice chat took the legacy path. In that case the source becomes "ai_voice".
            val sourceType = historySourceType.ifBlank {
                if (chatType.equals("voice", ignoreCase = true)) "ai_voice" else "ai_chat"
            }
            val userId = withContext(Dispatchers.IO) { UserPrefs.loadUser(appCtx)?.id?.toString().orEmpty() }
            if (userId.isEmpty()) {
                // 用户信息不可用时保持当前内存状态。
                return false
            }
            historyRemainingJob?.cancel()
            historyRemainingJob = null
            olderHistoryLoadJob?.cancel()
            olderHistoryLoadJob = null

            // A pending anchor skips the cache and goes to loadRemoteDetail together with the
            // anchor.
            if (cacheFirst && anchorAtStart == null) {
                AssistantEnterPerf.mark("reload_cache_start")
                // 进入会话优先展示本地最新 50 条；缺失资源状态也从会话快照补齐，再网络静默校准。
                val cached = withContext(Dispatchers.IO) {
                    AiConversationHistoryRepository.detailCachedTail(appCtx, userId, sourceType, sid, 50)
                }
                val totalCached = withContext(Dispatchers.IO) {
                    AiConversationHistoryRepository.countCachedMessages(appCtx, userId, sourceType, sid)
                }
                val rows = withContext(Dispatchers.Default) { mapHistoryMessagesToRows(cached.messages) }
                val selectedResources = cached.conversation?.selectedResources
                if (rows.isNotEmpty()) {
                    // Checked again after the IO and Default hops, because the session or
                    // generation may have changed while the cache was being read.
                    if (streamGeneration == genAtStart && _uiState.value.sessionId.trim() == sid) {
                        applyMessageRowsPreferBackground(
                            rows = rows,
                            preserveScheduleCards = false,
                            sourceType = sourceType,
                            conversationId = sid,
                            selectedResources = selectedResources,
                            scheduleFlushReason = "reload_cache"
                        )
                        olderHistoryUserId = userId
                        olderHistorySourceType = sourceType
                        olderHistoryConversationId = sid
                        // If all 30 cached rows are shown, the offset is 0 and hasOlderHistory is
                        // false. maxOf also keeps the offset at 0 when the count comes back
                        // smaller than the tail.
                        nextLocalOlderOffset = maxOf(totalCached - cached.messages.size, 0)
                        nextRemoteOlderPage = 0
                        _uiState.update {
                            it.copy(hasOlderHistory = nextLocalOlderOffset > 0, isLoadingOlderHistory = false)
                        }
                        Timber.tag("AssistantChatVM").i("reloadMessages cache-first tail shown count=${rows.size} totalCached=$totalCached nextLocalOlderOffset=$nextLocalOlderOffset session=$sid source=$sourceType attachments=${selectedResources?.size ?: 0}")
                    }
                } else if (!selectedResources.isNullOrEmpty() && streamGeneration == genAtStart && _uiState.value.sessionId.trim() == sid) {
                    // 本地消息未命中时也先恢复会话已选资源。
                    setConversationResources(selectedResources.map { it.toSubmitRef() })
                }
                AssistantEnterPerf.mark("reload_cache_end")
                // Scheduled whether or not the cache had rows. The method reports true even when
                // nothing was shown.
                scheduleSilentHistoryEnterSync(userId, sourceType, sid, genAtStart)
                return true
            }

            // 未走缓存时直接请求远端详情。
            AssistantEnterPerf.mark("reload_remote_start")
            val detail = withContext(Dispatchers.IO) {
                loadRemoteDetail(anchorMessageId = anchorAtStart, userId, sourceType, sid)
            }
            // When a detail error is emitted, the reload ends with false before any state is
            // touched.
            if (emitHistoryDetailErrorIfNeeded(detail.errorCode)) return false
            val identity = applyHistoryIdentityUpdate(sourceType, sid, detail)
            val remoteRows = withContext(Dispatchers.Default) { mapHistoryMessagesToRows(detail.messages) }
            AssistantEnterPerf.mark("reload_remote_end")
            // A missing page count counts as a single page, so no load of the remaining pages
            // starts.
            val totalPages = detail.totalPages ?: 1
            Timber.tag("AssistantChatVM").i(
                "reloadMessages remote page preserveScheduleCards=$preserveScheduleCards remoteRows=${remoteRows.size} totalPages=$totalPages networkOk=${detail.networkOk} prevMsgs=${_uiState.value.messages.size} session=${identity.conversationId}"
            )
            // Uses the conversation id returned by applyHistoryIdentityUpdate, not sid, because
            // the identity may change after the remote detail.
            if (!isHistorySyncActive(expectedGeneration = genAtStart, conversationId = identity.conversationId)) {
                Timber.tag("AssistantChatVM").i("reloadMessages discarded stale after remote genAtStart=$genAtStart currentGen=$streamGeneration session=${identity.conversationId}")
                return false
            }
            val resolvedAnchorMessageId = detail.resolvedAnchorMessageId?.takeIf { it > 0L }
            // When schedule cards must be kept and more pages exist, the latest page is not
            // applied alone. The remaining-page load applies the full history with awaitRemaining
            // set and receives the resolved anchor. The anchor only counts if it is positive.
            if (preserveScheduleCards && detail.networkOk && totalPages > 1) {
                Timber.tag("ScheduleCardDiag").i(
                    "reloadMessages skip latest-page apply preserve+multiPage remoteRows=${remoteRows.size} totalPages=$totalPages session=${identity.conversationId} awaitRemaining=true"
                )
                scheduleHistoryRemainingLoad(
                    userId = userId,
                    sourceType = identity.sourceType,
                    conversationId = identity.conversationId,
                    totalPages = totalPages,
                    alreadyLoadedPages = detail.alreadyLoadedPages,
                    conversation = detail.conversation,
                    genAtStart = genAtStart,
                    preserveScheduleCards = true,
                    anchorMessageId = resolvedAnchorMessageId,
                    awaitRemaining = true,
                )
                return true
            }
            applyMessageRowsPreferBackground(
                remoteRows,
                preserveScheduleCards,
                identity.sourceType,
                identity.conversationId,
                detail.conversation?.selectedResources,
                resolvedAnchorMessageId,
                scheduleFlushReason = "reload_remote"
            )
            // Every case with preserveScheduleCards true and several pages has already returned
            // above. So at this point awaitRemaining is false, and the remaining pages load in the
            // background after the first page is shown.
            if (detail.networkOk && totalPages > 1) {
                scheduleHistoryRemainingLoad(
                    userId = userId,
                    sourceType = identity.sourceType,
                    conversationId = identity.conversationId,
                    totalPages = totalPages,
                    alreadyLoadedPages = detail.alreadyLoadedPages,
                    conversation = detail.conversation,
                    genAtStart = genAtStart,
                    preserveScheduleCards = preserveScheduleCards,
                    awaitRemaining = preserveScheduleCards
                )
            }
            true
        } catch (e: Exception) {
            Timber.tag("AssistantChatVM").e("reloadMessages failed: ${e.message}", e)
            false
        }
    }
}
