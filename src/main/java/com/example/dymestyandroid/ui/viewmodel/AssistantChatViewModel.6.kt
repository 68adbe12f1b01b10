/*
 * Holds the assistant chat screen's state in a state flow and one-off effects in a buffered shared
 * flow. It handles resuming history sessions, handing off voice schedule cards and cancelling the
 * streaming reply. Generation counters keep stale work from acting: openLatestHistorySession
 * proceeds only while its generation equals latestOpenGeneration, and abortStream advances
 * streamGeneration. Aborting does not wait for the stream to stop. abortStreamAndAwaitIdle adds
 * polling of the stream controller, so callers that need a quiet stream before starting new work
 * should use it.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.ai.continuity.LogicalConversation
import com.example.dymestyandroid.ai.realtime.ScheduleQueryCardStore
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

class AssistantChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * The application context, passed to ScheduleQueryCardStore.remember.
     */
    private val appCtx = application.applicationContext

    private val _uiState = MutableStateFlow(AssistantChatUiState())

    // ── Stream ─────────────────────────────────────────────────────────────
    /** 进行中的主流式请求。 */
    private val streamCtrl = AiChatStreamController()
    /**
     * Only ever incremented here, in abortStream, so a value captured before an abort no longer
     * matches afterwards.
     */
    private var streamGeneration = 0L
    private var locationFlowGeneration = 0L

    /**
     * With no replay, an effect emitted while nobody collects is dropped. Up to 16 effects can
     * queue for slow collectors without suspending emit.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>(extraBufferCapacity = 16)

    private var pendingSendResources: List<RealtimeVoiceSelectedResource> = emptyList()
    private var suppressStreamTextForScheduleQuery: Boolean = false
    private var pendingAutoResumeLatestHistory = false
    private var resumeWithoutCreate = false
    private var preferBlankNewSession = false
    private var latestOpenGeneration = 0L
    private var lastAppliedHistoryFingerprint: String? = null
    /**
     * Null rather than an empty map when nothing is pending; see
     * setPendingVoiceScheduleCardsHandoff.
     */
    private var pendingVoiceScheduleCardsHandoff: Map<Int, List<ChatBubbleUi>>? = null

    /**
     * 打开最近一次历史会话；generation 已过期、不再等待自动恢复或偏好空白新会话时跳过。
     */
    private suspend fun openLatestHistorySession(
        generation: Long,
        item: AiConversationHistoryItemResp,
        fromCache: Boolean
    ) {
        // A newer open request has replaced this one, for example generation 3 finishing after
        // latestOpenGeneration moved to 4, so its result is dropped.
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        // The !! calls throw if conversationId or sourceType is null, so callers must pass an item
        // with both set.
        val sessionId = item.conversationId!!.trim()
        val sourceType = item.sourceType!!.trim()
        // A blank or missing chatType is derived from the source, for example "AI_VOICE" gives
        // "voice" and any other source gives "text".
        val chatType = item.chatType
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: if (sourceType.equals("ai_voice", ignoreCase = true)) "voice" else "text"
        resumeWithoutCreate = true
        val currentSessionId = _uiState.value.sessionId.trim()
        // 仅当来自缓存且仍是同一会话（或当前无会话）时保留已有消息
        val clearMessages = !(fromCache && (currentSessionId.isEmpty() || currentSessionId == sessionId))
        if (clearMessages) {
            lastAppliedHistoryFingerprint = null
        }
        // Streaming, the location wait and the voice runtime config are reset in every case, since
        // they belong to whatever was active before the switch.
        _uiState.update { state ->
            state.copy(
                sessionId = sessionId,
                chatType = chatType,
                historySourceType = sourceType,
                messages = if (clearMessages) emptyList() else state.messages,
                streaming = false,
                realtimeVoiceRuntimeConfig = null,
                awaitingLocation = false,
                conversationSelectedResources = if (clearMessages) emptyList() else state.conversationSelectedResources
            )
        }
        if (clearMessages) {
            setConversationResources(emptyList())
        }
        Timber.tag("AssistantChatVM").i(
            "openLatestHistorySession session=$sessionId source=$sourceType chatType=$chatType " +
                "fromCache=$fromCache clearMessages=$clearMessages"
        )
        // Messages reload only after the state has switched, so the load sees the new sessionId.
        // The effect is emitted last, once state is in place.
        reloadMessages(scrollToBottom = true)
        _effects.emit(AssistantChatEffect.OpenedRecentSession(sessionId, sourceType, chatType))
    }

    fun applyLogicalConversation(conversation: LogicalConversation) {
        // Switches to an existing conversation without loading messages or emitting an effect; a
        // blank id leaves everything unchanged.
        val conversationId = conversation.aiChatSessionId.trim()
        if (conversationId.isEmpty()) return
        preferBlankNewSession = false
        resumeWithoutCreate = true
        // The chat type falls back to the current state's type, then to "voice" when that is blank
        // too.
        val inferredChatType = conversation.chatType
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: _uiState.value.chatType.ifBlank { "voice" }
        // A blank source type follows the inferred chat type: "voice" in any case gives
        // "ai_voice", and anything else gives "ai_chat".
        val sourceType = conversation.historySourceType.trim().ifBlank {
            if (inferredChatType.equals("voice", ignoreCase = true)) {
                "ai_voice"
            } else {
                "ai_chat"
            }
        }
        _uiState.update {
            it.copy(
                sessionId = conversationId,
                chatType = inferredChatType,
                historySourceType = sourceType,
                realtimeVoiceRuntimeConfig = null
            )
        }
    }

    /**
     * 按用户句序号缓存语音回合的日程卡片：查询卡片记入 [ScheduleQueryCardStore]，
     * 只保留新建 / 修改卡片待交接。
     */
    fun setPendingVoiceScheduleCardsHandoff(cardsByUserOrdinal: Map<Int, List<ChatBubbleUi>>) {
        // An empty input clears any pending handoff instead of merging with it.
        if (cardsByUserOrdinal.isEmpty()) {
            pendingVoiceScheduleCardsHandoff = null
            return
        }
        // Without a session id no query card is remembered, but creation and mutation cards are
        // still kept.
        val sid = _uiState.value.sessionId.trim()
        val filtered = cardsByUserOrdinal
            .mapNotNull { (ordinal, bubbles) ->
                bubbles.forEach { bubble ->
                    val query = bubble.scheduleQuery
                    if (query != null && sid.isNotEmpty()) {
                        ScheduleQueryCardStore.remember(appCtx, sid, ordinal, query)
                    }
                }
                // A bubble with both a query and a create card is remembered and also kept.
                val cardsOnly = bubbles.filter { bubble ->
                    bubble.scheduleCreate != null || bubble.scheduleMutation != null
                }
                // For example, {1:[query], 2:[create]} leaves only {2:[create]}.
                if (cardsOnly.isEmpty()) null else ordinal to cardsOnly
            }.toMap()
        pendingVoiceScheduleCardsHandoff = filtered.takeIf { it.isNotEmpty() }
    }

    /**
     * 取消当前流式请求，推进 streamGeneration 使进行中的 collect block 自行退出，
     * 并把 UI 上仍在 streaming 的气泡收尾（空白占位气泡直接移除）。
     */
    fun abortStream() {
        // Both counters advance before the cancel, so work started under the old values can
        // already tell it is stale.
        streamGeneration += 1L
        locationFlowGeneration += 1L
        streamCtrl.cancel()
        suppressStreamTextForScheduleQuery = false
        pendingSendResources = emptyList()
        clearPendingLocationState()
        stopAssistantTts(reason = "abort_stream")
        _uiState.update {
            it.copy(
                streaming = false,
                autoResponding = false,
                messages = finishCancelledStreamingBubbles(it.messages)
            )
        }
        // Logged after the update, so the line reports the state the abort left behind.
        Timber.tag("AssistantChatVM").i(
            "abortStream diag gen=$streamGeneration uiStreaming=${_uiState.value.streaming} " +
                "awaitingLocation=${_uiState.value.awaitingLocation} " +
                "streamCtrlActive=${streamCtrl.isStreaming()} ${diagStreamingBubblesSummary()}"
        )
    }

    /**
     * 等待 streamCtrl 结束流式（最多 timeoutMs），之后再静置 settleMs。
     */
    suspend fun awaitStreamIdle(
        timeoutMs: Long = 2_000L,
        settleMs: Long = 100L
    ) {
        // Polls every 16 ms. A timeout yields null, mapped to false, and is only logged, so the
        // method still returns normally.
        val streamIdle = withTimeoutOrNull(timeoutMs) {
            while (streamCtrl.isStreaming()) {
                delay(16L)
            }
            true
        } ?: false
        if (!streamIdle) {
            Timber.tag("AssistantChatVM").w(
                "awaitStreamIdle timeoutMs=$timeoutMs stillActive=${streamCtrl.isStreaming()}"
            )
        }
        // The settle delay runs even after a timeout.
        if (settleMs > 0L) {
            delay(settleMs)
        }
    }

    suspend fun abortStreamAndAwaitIdle(
        timeoutMs: Long = 2_000L,
        settleMs: Long = 100L
    ) {
        abortStream()
        awaitStreamIdle(timeoutMs = timeoutMs, settleMs = settleMs)
    }

    private fun finishCancelledStreamingBubbles(
        messages: List<ChatBubbleUi>
    ): List<ChatBubbleUi> {
        // Returns the same list instance when no bubble is streaming.
        if (messages.none { it.isStreaming }) return messages
        return messages.mapNotNull { bubble ->
            if (!bubble.isStreaming) {
                return@mapNotNull bubble
            }
            // A bubble carrying any schedule card is kept even with blank text, so a cancelled
            // reply keeps its card.
            val hasStructuredContent = bubble.scheduleQuery != null ||
                bubble.scheduleCreate != null ||
                bubble.scheduleMutation != null
            if (bubble.content.isBlank() && !hasStructuredContent) {
                Timber.tag("AssistantChatVM").i(
                    "abortStream remove thinking placeholder key=${bubble.stableKey}"
                )
                null
            } else {
                bubble.copy(isStreaming = false)
            }
        }
    }

    // ── 流诊断：只读摘要 ───────────────────────────────────────────────────
    fun diagStreamingBubblesSummary(): String {
        val msgs = _uiState.value.messages
        val streaming = msgs.filter { it.isStreaming }
        // The role is compared ignoring case; a length of -1 in the summary means there is no
        // assistant bubble.
        val lastAssistant = msgs.lastOrNull { it.role.equals("assistant", true) }
        return "msgs=${msgs.size} " +
            "streamingCount=${streaming.size} " +
            "streamingKeys=[${streaming.joinToString(",") { "${it.stableKey}:len=${it.content.length}:blank=${it.content.isBlank()}" }}] " +
            "lastAssistant={key=${lastAssistant?.stableKey},len=${lastAssistant?.content?.length ?: -1}," +
            "isStreaming=${lastAssistant?.isStreaming},hasCreate=${lastAssistant?.scheduleCreate != null},hasQuery=${lastAssistant?.scheduleQuery != null}}"
    }

}
