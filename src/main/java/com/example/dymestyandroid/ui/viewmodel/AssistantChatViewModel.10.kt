/*
 * Runs the assistant chat's text streams: sending a message with newly selected resources, and
 * regenerating an existing assistant reply. Both paths build a request from the current UI state
 * and pass it to `streamCtrl`. They register the same three callbacks, keyed by the assistant
 * bubble key, the ask ordinal and the captured stream generation. Regeneration first truncates the
 * message list and adds an empty streaming bubble. It then resolves a server message id
 * asynchronously. It either restarts the stream by id, resends the prior user text, or rolls the
 * list back to the snapshot it took.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.api.RestartStreamChatReq
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.data.aichat.assistantOrdinalInConversation
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.diffSelectedResources
import com.example.dymestyandroid.ui.components.assistant.mergeSelectedResources
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx: Context = application.applicationContext
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    private val _effects = MutableSharedFlow<AssistantChatEffect>()
    /**
     * Resources already tied to this conversation, used as the baseline for computing what is new
     * in the global selection and for checking the size limit.
     */
    private var conversationResources: List<RealtimeVoiceSelectedResource> = emptyList()
    /** 本轮发往服务端的资源快照 */
    private var pendingSendResources: List<RealtimeVoiceSelectedResource> = emptyList()
    private val streamCtrl = AiChatStreamController()
    /**
     * Read into `g` right after `abortStream()` and passed to the completion callback, so each
     * stream's completion carries the generation it started under.
     */
    private var streamGeneration = 0L
    /**
     * Pre-incremented per regenerate request, so the first request in a session gets ordinal 1.
     */
    private var userAskOrdinalInSession = 0
    private var suppressStreamTextForScheduleQuery = false
    private var receivedQueryScheduleThisStream = false

    /**
     * Sends only the resources not yet in the conversation. When branching from a message it sends
     * none, and the request carries no selected resources.
     */
    private fun performStream(
        sid: String,
        msg: String,
        assistantKey: String,
        userAskOrdinalCaptured: Int,
        myGeneration: Long,
        branchFromMessageIdParam: Long? = null,
    ) {
        val s0 = _uiState.value
        // Counted only for the diagnostic log line below.
        val existingQueryCards = s0.messages.count { it.scheduleQuery != null }
        Timber.tag("AssistantChatVM").i(
            "schedule_query_diag ask#$userAskOrdinalCaptured stream_start session=$sid " +
                "existingQueryCards=$existingQueryCards branchFrom=$branchFromMessageIdParam msgPreview=${msg.take(48)}",
        )
        val chat = s0.chatType
        // Non-positive ids become null, e.g. 0 → null, 12 → 12.
        val biz = s0.businessId?.takeIf { it > 0 }
        val delta =
            if (branchFromMessageIdParam != null) {
                emptyList()
            } else {
                diffSelectedResources(RealtimeVoiceDemoScope.selectedResources, conversationResources)
            }
        // The union is only used for the limit check; `conversationResources` is not changed here.
        // Example: 4 existing plus 2 new gives 6, which is over 5, so nothing is sent.
        val unionAfterSend = mergeSelectedResources(conversationResources, delta)
        // At most 5 selected resources per conversation
        if (unionAfterSend.size > 5) {
            // On rejection the pending snapshot is cleared and streaming is marked off. No request
            // is started.
            pendingSendResources = emptyList()
            // `emit` is a suspending call, so it is launched in a coroutine instead of being
            // called from this non-suspending function.
            viewModelScope.launch { _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_selected_resources_max)) }
            _uiState.update {
                it.copy(
                    isStreaming = false,
                )
            }
            return
        }
        // Holds only the delta, not the merged union.
        pendingSendResources = delta
        Timber.tag("AssistantChatVM").i(
            "performStream chatType=$chat businessId=$biz session=$sid branchFrom=$branchFromMessageIdParam deltaResources=${delta.size}",
        )
        val loc = locationDeclarationPair()
        val clientTag = appClientLocaleTag(appCtx)
        streamCtrl.start(
            scope = viewModelScope,
            api = ApiProvider.service,
            request = StreamChatReq(
                sessionId = sid,
                message = msg,
                chatType = chat,
                businessId = biz,
                branchFromMessageId = branchFromMessageIdParam,
                clientLocale = clientTag,
                selectedResources = delta.takeIf { it.isNotEmpty() },
                clientUtcOffsetMinutes = loc.first,
                clientTimeZone = loc.second,
            ),
            onEvent = { ev -> handleAssistantStreamEvent(ev, assistantKey, userAskOrdinalCaptured) },
            onError = { e -> handleAssistantStreamError(e) },
            onComplete = { handleAssistantStreamFinally(assistantKey, userAskOrdinalCaptured, myGeneration) },
        )
    }

    /**
     * Ignored while a stream is running. If the voice channel is busy, it shows a toast and sets
     * the busy notice instead of regenerating.
     */
    fun requestRegenerateAssistant(stableKey: String) {
        if (isStreaming()) return
        if (isVoiceChannelBusy()) {
            viewModelScope.launch {
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            }
            _uiState.update { it.copy(channelBusyUserNotice = true) }
            return
        }
        val st = _uiState.value
        val idx = st.messages.indexOfFirst { it.stableKey == stableKey }
        if (idx < 0) return
        val msg = st.messages[idx]
        if (!msg.role.equals("assistant", ignoreCase = true)) return
        // Schedule query, create or mutation cards cannot be regenerated.
        if (msg.scheduleQuery != null || msg.scheduleCreate != null || msg.scheduleMutation != null) return
        // Returns early when the message has no ordinal among the conversation's assistant
        // replies. The ordinal is logged and used as the request's ask ordinal hint.
        val ordinal = assistantOrdinalInConversation(st.messages, stableKey) ?: return
        AssistantAnalytics.logConversation(
            appCtx,
            "regenerate",
            fields = mapOf("message_index" to ordinal.toString()),
        )
        // Both `truncated` and `prefix` hold the messages before the target bubble; `truncated` is
        // the view used to find the user message recorded in the hints.
        val truncated = st.messages.subList(0, idx)
        val priorUser = truncated.lastOrNull { it.role.equals("user", ignoreCase = true) }
        val prefix = st.messages.take(idx)
        // Uses a nanoTime suffix so the key differs from the original bubble's key and from
        // earlier regenerations.
        val assistantKey = "a_reg_${System.nanoTime()}"
        val hints = RegenerateRequestHints(
            prefixMessages = prefix,
            userAskOrdinalForRequest = ordinal,
            assistantMessageIdBeforeStream = msg.messageId,
            assistantContentBeforeStream = msg.content,
            assistantStableKeyBeforeStream = msg.stableKey,
            userMessageIdFromHistory = priorUser?.messageId,
        )
        // The running stream is aborted before the generation is read and the schedule flags are
        // reset, so the new stream starts from fresh per-stream state.
        abortStream()
        val g = streamGeneration
        suppressStreamTextForScheduleQuery = false
        receivedQueryScheduleThisStream = false
        val askOrdinal = ++userAskOrdinalInSession
        resetStreamTtsBuffer(assistantKey)
        getAutoStreamTtsClient().beginTurn()
        maybePreconnectAutoTts()
        // Optimistic UI: everything after the target is dropped, and the replacement bubble keeps
        // the old messageId while its content is empty.
        _uiState.update {
            it.copy(
                messages = prefix + ChatBubbleUi(
                    stableKey = assistantKey,
                    role = "assistant",
                    content = "",
                    messageId = msg.messageId,
                    isStreaming = true,
                ),
                isStreaming = true,
                pendingStreamAssistantKey = null,
                channelBusyUserNotice = false,
            )
        }
        viewModelScope.launch {
            val sid = _uiState.value.sessionId.trim()
            if (sid.isEmpty()) {
                // Restores the full pre-truncation snapshot `st.messages`, including the original
                // assistant reply.
                rollbackAssistantStreamUi(st.messages)
                return@launch
            }
            val resolvedMid = resolveAssistantMessageIdForRegenerate(sid, hints)
            val priorUserForPerform = prefix.lastOrNull { it.role.equals("user", ignoreCase = true) }
            // Only a positive resolved id triggers a server-side restart; null or 0 falls through
            // to the fallback below.
            if (resolvedMid != null && resolvedMid > 0L) {
                launchRegenerateStream(
                    sid = sid,
                    assistantMessageId = resolvedMid,
                    currentUserMessageId = priorUserForPerform?.messageId,
                    assistantKey = assistantKey,
                    userAskOrdinalCaptured = askOrdinal,
                    myGeneration = g,
                )
            } else {
                // Fallback example: if neither the assistant nor the prior user message has an id
                // and the user text is "hi", a fresh stream sends "hi". If the text is empty or an
                // id exists, the list is rolled back and the missing-id toast is shown.
                val peek = priorUserForPerform?.content?.trim().orEmpty()
                val hasIds =
                    msg.messageId != null ||
                        priorUserForPerform?.messageId != null
                // Without any server message id, resend the previous user text as a fresh stream
                if (peek.isNotEmpty() && !hasIds) {
                    performStream(sid, peek, assistantKey, askOrdinal, g)
                } else {
                    rollbackAssistantStreamUi(st.messages)
                    showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
                }
            }
        }
    }

    /**
     * The restart request carries message ids and location fields but no message text, selected
     * resources or client locale tag, unlike `performStream`.
     */
    private fun launchRegenerateStream(
        sid: String,
        assistantMessageId: Long,
        currentUserMessageId: Long?,
        assistantKey: String,
        userAskOrdinalCaptured: Int,
        myGeneration: Long,
    ) {
        val s = _uiState.value
        val chat = s.chatType
        // Same rule as in `performStream`: a non-positive businessId is sent as null.
        val biz = s.businessId?.takeIf { it > 0 }
        Timber.tag("AssistantChatVM").i(
            "launchRegenerateStream chatType=$chat businessId=$biz session=$sid " +
                "assistantMessageId=$assistantMessageId currentUserMessageId=$currentUserMessageId",
        )
        val loc = locationDeclarationPair()
        streamCtrl.startRegenerate(
            scope = viewModelScope,
            api = ApiProvider.service,
            request = RestartStreamChatReq(
                sessionId = sid,
                chatType = chat,
                assistantMessageId = assistantMessageId,
                currentUserMessageId = currentUserMessageId,
                businessId = biz,
                clientUtcOffsetMinutes = loc.first,
                clientTimeZone = loc.second,
            ),
            onEvent = { ev -> handleAssistantStreamEvent(ev, assistantKey, userAskOrdinalCaptured) },
            onError = { e -> handleAssistantStreamError(e) },
            onComplete = { handleAssistantStreamFinally(assistantKey, userAskOrdinalCaptured, myGeneration) },
        )
    }

}
