/*
 * Backs an AI chat screen by keeping one AiChatUiState in a MutableStateFlow, which every action
 * updates through setState, and by driving streamed assistant replies through
 * AiChatStreamController. Before a stream starts, syncSessionBeforeStream makes sure an active
 * session id exists: it keeps the current one, adopts one from the session list, or creates one.
 * startNewChatSession bumps sessionGeneration, cancels the bootstrap job and any live stream, and
 * blanks the UI. It then hands the earlier values to startNewChatSessionJob inside newSessionJob.
 * beginAssistantStreamUi and rollbackAssistantStreamUi set and clear the per-stream fields
 * together with the streaming flag.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AiChatViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Incremented only in startNewChatSession; each new-chat job is launched with the value
     * current at that moment.
     */
    private var sessionGeneration = 0
    /**
     * Set true by startNewChatSession; while true, syncSessionBeforeStream creates a new session
     * instead of adopting one from the list, and regenerate fails when no id is active.
     */
    private var preferBlankNewSession = false

    private val appCtx: Application = getApplication()

    private val _uiState = MutableStateFlow(AiChatUiState())

    private val streamCtrl = AiChatStreamController()

    private var routeChatTypeArg: String? = null

    private var streamIdleJob: Job? = null
    private var newSessionJob: Job? = null

    private var bootstrapJob: Job? = null

    /**
     * These three fields are set together in beginAssistantStreamUi and cleared together in
     * rollbackAssistantStreamUi.
     */
    private var activeStreamAssistantKey: String? = null
    private var activeStreamIsRegenerate = false
    private var activeStreamReceivedDelta = false

    /** 当前流式回复的推荐问题 */
    private var lastStreamSuggestions: List<String>? = null

    /**
     * Set before the controller is cancelled in startNewChatSession, which marks the stop as
     * user-requested.
     */
    private var manualStopRequested = false

    /**
     * 流式请求前确保会话就绪。
     * @return false 时已 showToast
     */
    private suspend fun syncSessionBeforeStream(forRegenerate: Boolean): Boolean {
        // Captured before the list loads below, because loading may change activeSessionId.
        var s = _uiState.value.activeSessionId.trim()
        // 会话列表为空时先用本地会话缓存预填
        if (_uiState.value.sessionItems.isEmpty()) {
            loadSessionListFromLocal(null)
        }
        // 预拉列表；preferBlankNewSession 时不让列表加载抢占当前会话
        loadSessionListOnly(chatTypeFilter = null, showSideSheetSpinner = false)
        // Restores the captured id only if it was non-blank and the list load replaced it; for
        // example, s = "a" and a loaded id of "b" sets the id back to "a".
        if (preferBlankNewSession && s.isNotEmpty() && _uiState.value.activeSessionId.trim() != s) {
            setState { it.copy(activeSessionId = s) }
        }

        val value = _uiState.value
        // The regenerate path never creates a session; it only resolves an existing one.
        if (forRegenerate) {
            s = value.activeSessionId.trim()
            if (s.isEmpty()) {
                // A new chat with no id yet has nothing to regenerate.
                if (preferBlankNewSession) {
                    showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                    return false
                }
                if (value.sessionItems.isEmpty()) {
                    showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                    return false
                }
                // The list is known to be non-empty here, so first() is a valid fallback when
                // pickPreferredSession returns null.
                val pick = pickPreferredSession(value.sessionItems)
                    ?: value.sessionItems.first()
                setState {
                    it.copy(
                        activeSessionId = pick.sessionId,
                        chatType = pick.chatType.trim().ifBlank { null },
                    )
                }
            } else {
                // Copies chatType from the matching list entry, turning blank into null; with no
                // match, the state is left as is and the call still succeeds.
                val match = value.sessionItems.find { it.sessionId == s }
                if (match != null) {
                    setState { it.copy(chatType = match.chatType.trim().ifBlank { null }) }
                }
            }
            return true
        }

        // newlyCreated is only ever the result of createSessionAndUpsert; every other branch
        // returns before it is checked.
        val newlyCreated: String? = if (value.sessionItems.isEmpty()) {
            // 会话列表当前仍为空：优先复用已有 activeSessionId。
            s = value.activeSessionId.trim()
            if (s.isNotEmpty() && routeChatTypeArg.equals("voice", ignoreCase = true)) {
                return true
            }
            // With an empty list, any non-blank active id is kept; only a blank id leads to
            // creating a session.
            if (s.isNotEmpty()) return true
            createSessionAndUpsert(
                chatType = getChatTypeForApi(),
                businessId = getRecordingServerIdForApi(),
            )
        } else {
            s = value.activeSessionId.trim()
            if (s.isNotEmpty()) {
                val match = value.sessionItems.find { it.sessionId == s }
                if (match != null) {
                    setState { it.copy(chatType = match.chatType.trim().ifBlank { null }) }
                }
                return true
            }
            // The active id is blank but the list is populated, so new-chat mode creates a
            // session. Otherwise the preferred item is adopted, and unlike the regenerate path
            // there is no first() fallback.
            if (preferBlankNewSession) {
                createSessionAndUpsert(
                    chatType = getChatTypeForApi(),
                    businessId = getRecordingServerIdForApi(),
                )
            } else {
                val pick = pickPreferredSession(value.sessionItems)
                if (pick == null) {
                    showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                    return false
                }
                setState {
                    it.copy(
                        activeSessionId = pick.sessionId,
                        chatType = pick.chatType.trim().ifBlank { null },
                    )
                }
                return true
            }
        }
        // A null or blank id from creation counts as failure and shows the toast.
        if (newlyCreated == null || newlyCreated.isBlank()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return false
        }
        return true
    }

    fun onInputTextChange(text: String) {
        setState { it.copy(inputText = text) }
    }

    /** 切换文本/语音输入形态 */
    fun onVoiceInputModeChange(enabled: Boolean) {
        setState { it.copy(isVoiceInputMode = enabled) }
        logAiChatEvent(
            event = "toggle_input_mode",
            extra = mapOf("input_mode" to if (enabled) "voice" else "text"),
        )
    }

    /** 会话列表抽屉展开时拉取会话列表 */
    fun onSideSheetExpanded(expanded: Boolean) {
        // The state and the log are updated on both expand and collapse; loading happens only on
        // expand.
        setState { it.copy(isSideSheetExpanded = expanded) }
        if (expanded) {
            logAiChatEvent("open_history")
        }
        if (!expanded) return
        viewModelScope.launch {
            // 等待会话初始化完成
            awaitSessionBootstrap()
            val chatType = getChatTypeForApi()
            // 先用本地缓存预填列表
            loadSessionListFromLocal(chatTypeFilter = chatType)
            // 本地已有则静默拉取对齐；无缓存则显示加载转圈
            val noLocal = _uiState.value.sessionItems.isEmpty()
            // The spinner appears only when the local cache left the list empty; otherwise the
            // refresh runs silently.
            loadSessionListOnly(showSideSheetSpinner = noLocal)
        }
    }

    /** 新建会话 */
    fun startNewChatSession(blockIfAlreadyNew: Boolean = true) {
        val currentRecordingId = getRecordingServerIdForApi()
        // Without a recording server id, nothing is cancelled or reset.
        if (currentRecordingId == null) {
            showToast(appCtx.getString(R.string.ai_chat_new_session_need_recording))
            return
        }
        // 尚无任何气泡时提示已在新对话中并中断
        if (blockIfAlreadyNew && _uiState.value.uiMessages.isEmpty()) {
            ToastUtils.showShort(appCtx, R.string.ai_chat_already_in_new_chat)
            return
        }
        logAiChatEvent("new_chat")
        // These values are snapshotted before the setState below clears them, then passed to the
        // new-chat job.
        val oldActiveSessionId = _uiState.value.activeSessionId
        val oldUiMessages = _uiState.value.uiMessages
        val oldSessionItems = _uiState.value.sessionItems
        val oldSessionListTotalElements = _uiState.value.sessionListTotalElements
        val oldEffectiveChatType = _uiState.value.effectiveChatType

        // 取消进行中的会话初始化
        bootstrapJob?.cancel()
        bootstrapJob = null
        // This is a prefix increment, so capturedGen is the new value; for example, 3 becomes 4
        // and 4 is captured.
        val capturedGen = ++sessionGeneration
        preferBlankNewSession = true

        // 正在流式输出时先停止当前流，再把 UI 切到空会话
        val shouldCancelStream =
            _uiState.value.streaming || streamCtrl.isStreaming
        if (shouldCancelStream) {
            // The steps run in order: mark the stop as manual, stop the idle timer, flush buffered
            // text, then cancel the controller.
            manualStopRequested = true
            cancelStreamIdleTimeout()
            flushStreamingTextDeltaImmediate()
            streamCtrl.cancel()
        }

        // Shows an empty pending session right away; streaming is forced to false even if no
        // stream was cancelled.
        setState {
            it.copy(
                activeSessionId = "",
                uiMessages = emptyList(),
                sessionListLoading = false,
                isPendingNewSession = true,
                streaming = false,
                inputText = "",
            )
        }

        // Cancels any earlier new-chat job so that only the latest request keeps running.
        newSessionJob?.cancel()
        newSessionJob = viewModelScope.launch {
            startNewChatSessionJob(
                capturedGen = capturedGen,
                currentRecordingId = currentRecordingId,
                oldActiveSessionId = oldActiveSessionId,
                oldUiMessages = oldUiMessages,
                oldSessionItems = oldSessionItems,
                oldSessionListTotalElements = oldSessionListTotalElements,
                oldEffectiveChatType = oldEffectiveChatType,
            )
        }
    }

    // ========== Stream 取消 + 统一 UI ==========

    private fun cancelStreamIdleTimeout() {
        // Nulling the job after cancelling makes repeated calls harmless.
        streamIdleJob?.cancel()
        streamIdleJob = null
    }

    /**
     * Resets the delta flag and suggestions for the new stream; the caller supplies the full
     * message list to show, and clearInput empties the input.
     */
    private fun beginAssistantStreamUi(
        assistantKey: String,
        uiMessages: List<ChatBubbleUi>,
        isRegenerate: Boolean = false,
        clearInput: Boolean = false,
    ) {
        activeStreamIsRegenerate = isRegenerate
        activeStreamReceivedDelta = false
        lastStreamSuggestions = null
        activeStreamAssistantKey = assistantKey
        setState {
            it.copy(
                uiMessages = uiMessages,
                streaming = true,
                inputText = if (clearInput) "" else it.inputText,
            )
        }
    }

    /**
     * Shows the caller's messages and ends streaming; lastStreamSuggestions and
     * manualStopRequested are left unchanged.
     */
    private fun rollbackAssistantStreamUi(rollbackMessages: List<ChatBubbleUi>) {
        cancelStreamIdleTimeout()
        activeStreamAssistantKey = null
        activeStreamIsRegenerate = false
        activeStreamReceivedDelta = false
        setState { it.copy(uiMessages = rollbackMessages, streaming = false) }
    }

}
