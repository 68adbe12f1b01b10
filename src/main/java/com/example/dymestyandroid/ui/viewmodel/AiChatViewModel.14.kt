/*
 * Backs the AI chat screen by holding one AiChatUiState flow and a stream of one-shot AiChatEffect
 * events, and by coordinating session deletion, session switching, TTS stopping, audio
 * transcription and stopping a streamed reply. Server calls and local record deletion run on
 * Dispatchers.IO, while state changes go through setState inside viewModelScope. Streaming is
 * checked through both the ui state's streaming flag and streamCtrl.isStreaming, and either one
 * counts as active.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.SessionList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx: Application = getApplication()

    private val streamCtrl = AiChatStreamController()
    private val _uiState = MutableStateFlow(AiChatUiState())
    /**
     * This flow has no replay, so an effect emitted while nothing is collecting is not delivered
     * later.
     */
    private val _effects = MutableSharedFlow<AiChatEffect>()

    private var preferBlankNewSession: Boolean = false

    private var newSessionJob: Job? = null

    /** 切换会话时递增。 */
    private var sessionGeneration = 0

    private var manualStopRequested = false

    /**
     * stopStreamingGeneration uses this key first and otherwise falls back to the last assistant
     * message still marked isStreaming.
     */
    private var activeStreamAssistantKey: String? = null

    /** 删除单个历史会话。 */
    fun deleteSession(item: SessionList) {
        deleteSessions(listOf(item))
    }

    fun deleteSessions(items: Collection<SessionList>) {
        // An empty collection returns without launching a coroutine.
        if (items.isEmpty()) return
        viewModelScope.launch {
            deleteSessionsInternal(items)
        }
    }

    fun deleteAllSessions() {
        viewModelScope.launch {
            // Without a recording id the server call cannot be made, so the same failure toast is
            // shown.
            val recordId = getRecordingServerIdForApi()
            if (recordId == null) {
                showToast(appCtx.getString(R.string.ai_chat_delete_sessions_failed))
                return@launch
            }
            val type = getChatTypeForApi()
            val ok = withContext(Dispatchers.IO) { deleteAllOnServer(recordId, type) }
            if (!ok) {
                showToast(appCtx.getString(R.string.ai_chat_delete_sessions_failed))
                return@launch
            }
            // The ids come from the current sessionItems, read after the server delete succeeded,
            // and are used to remove the matching local records.
            val ids = _uiState.value.sessionItems.map { it.sessionId }
            withContext(Dispatchers.IO) { deleteSessionRecords(ids, type, recordId) }
            // State is cleared before startNewChatSession(false) runs, so the new session starts
            // from an empty list and from animation sequence 0.
            setState {
                it.copy(
                    activeSessionId = "",
                    uiMessages = emptyList(),
                    refuelListOpen = false,
                    sessionItems = emptyList(),
                    messageSendAnimSeq = 0,
                )
            }
            startNewChatSession(false)
        }
    }

    fun openSession(item: SessionList) {
        viewModelScope.launch {
            preferBlankNewSession = false
            newSessionJob?.cancel()
            newSessionJob = null
            // The generation bump and the cancelled job happen even when the picked session is
            // already active.
            sessionGeneration++
            setState { it.copy(newSessionJobRunning = false, refuelListOpen = false) }
            val id = item.sessionId
            // Reopening the active session only closes the list and does not log or navigate.
            if (id == _uiState.value.activeSessionId) return@launch
            logAiChatEvent(
                name = "select_history_session",
                params = mapOf("picked_session_id" to item.sessionId)
            )
            _effects.emit(
                AiChatEffect.NavigateToSession(
                    targetSessionId = id,
                    recordingServerId = item.audioRecordId,
                    chatType = item.chatType.trim().ifBlank { "recording" },
                )
            )
        }
    }

    /** 停止当前 TTS 播放（包含队列）。 */
    fun stopAssistantTts(
        logMessage: String,
        messageIndex: String? = null,
    ) {
        getAudioQueueManager().clear()
        Timber.tag("AiChatTTS").d(logMessage)
        // The queue is cleared and the stop is logged in every case, but a null or blank index
        // skips the tts_stop event.
        val normalizedIndex = messageIndex?.takeIf { it.isNotBlank() } ?: return
        logAiChatEvent(
            name = "tts_stop",
            params = mapOf(
                "message_index" to normalizedIndex
            )
        )
    }

    /** 将录音文件转写为文本（IO 线程） */
    suspend fun transcribeAudio(file: File): Result<String> = withContext(Dispatchers.IO) {
        transcribeAudioOnIo(file)
    }

    /** 停止流式生成：取消流式请求，定稿或移除当前助手消息 */
    fun stopStreamingGeneration() {
        // The call returns early only when neither the ui state nor the controller reports
        // streaming.
        if (!_uiState.value.streaming && !streamCtrl.isStreaming) return
        logAiChatEvent(name = "stop_generation")
        manualStopRequested = true
        cancelStreamIdleTimeout()
        // Pending text deltas are flushed first so the hasAssistantText check sees every chunk
        // received so far.
        flushStreamingTextDeltaImmediate()
        val assistantKey = activeStreamAssistantKey
            ?: _uiState.value.uiMessages
                .lastOrNull { it.role.equals("assistant", ignoreCase = true) && it.isStreaming }
                ?.stableKey
        val hasAssistantText = assistantKey
            ?.let { key -> _uiState.value.uiMessages.firstOrNull { it.stableKey == key }?.content }
            .orEmpty()
            .isNotBlank()
        // An assistant bubble with no text yet, for example when stop is pressed before the first
        // token, is removed instead of finalized.
        if (assistantKey != null && !hasAssistantText) {
            setState {
                it.copy(
                    uiMessages = it.uiMessages.filterNot { msg -> msg.stableKey == assistantKey },
                    streaming = false,
                )
            }
            activeStreamAssistantKey = null
        } else {
            finalizeStreamingUi(assistantKey)
        }
        // The request is cancelled only after the UI has settled, and the resulting messages are
        // then saved for a non-blank session id.
        streamCtrl.cancel()
        viewModelScope.launch {
            val sid = _uiState.value.activeSessionId.trim()
            if (sid.isNotEmpty()) {
                persistMessagesToLocal(sid, _uiState.value.uiMessages)
            }
        }
    }

    fun refreshAfterSessionChanged() {
        viewModelScope.launch {
            persistLastOpenedSession()
            // The last opened session is persisted first, and the server reload is skipped while
            // either streaming flag is set.
            if (_uiState.value.streaming || streamCtrl.isStreaming) return@launch
            reloadMessagesFromApi()
        }
    }

}
