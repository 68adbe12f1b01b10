/*
 * Sends or edits chat messages to an assistant and starts a streamed reply for each. Both entry
 * points follow the same order: refuse while the realtime voice channel is busy, call abortStream
 * and capture streamGeneration, reset the per-stream flags and bump the ask ordinal, prepare
 * auto-TTS for the new assistant bubble, add optimistic bubbles, obtain a session id, then hand
 * everything to performStream. If no session can be had, the optimistic bubbles are taken back
 * out. Busy refusals surface through the one-shot _effects flow as a toast and through the
 * composer-suppression flag in _uiState.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.VoiceSessionPhase
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    val appCtx: Context = application

    private val _uiState = MutableStateFlow(AssistantChatUiState())
    private val _effects = MutableSharedFlow<AssistantChatEffect>()

    /**
     * Read right after abortStream in both submit paths and passed to performStream as
     * myGeneration, so each stream carries the generation it started under.
     */
    internal var streamGeneration: Long = 0L

    /**
     * Reset to false at the start of every send or edit so schedule-query state from an earlier
     * stream does not leak into the next one.
     */
    private var receivedQueryScheduleThisStream = false

    /**
     * Incremented once per send or edit, so the first ask in the session gets ordinal 1; the
     * captured value travels into performStream.
     */
    private var userAskOrdinalInSession = 0

    private var suppressStreamTextForScheduleQuery = false

    fun submitSend(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        if (isVoiceChannelBusy()) {
            viewModelScope.launch {
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            }
            // This runs at once, not inside the coroutine, so the composer flag is set before the
            // toast is emitted.
            _uiState.update { it.copy(suppressComposerForChannelConflict = true) }
            return
        }
        viewModelScope.launch {
            abortStream()
            // Captured only after abortStream, so the value belongs to the new stream rather than
            // the aborted one.
            val myGeneration = streamGeneration
            suppressStreamTextForScheduleQuery = false
            receivedQueryScheduleThisStream = false
            userAskOrdinalInSession += 1
            val askOrdinal = userAskOrdinalInSession
            // Both keys come from the same millisecond clock; the distinct prefixes keep the user
            // key and assistant key apart.
            val userKey = "local_user_${System.currentTimeMillis()}"
            val assistantKey = "local_assistant_${System.currentTimeMillis()}"
            val userBubble = ChatBubbleUi(userKey, "user", trimmed, null, isStreaming = false)
            val assistantBubble = ChatBubbleUi(assistantKey, "assistant", "", null, isStreaming = true)
            // TTS state is keyed to the assistant bubble and prepared before the bubble appears,
            // so streamed text has a buffer ready.
            resetStreamTtsBuffer(assistantKey)
            getAutoStreamTtsClient().beginTurn()
            maybePreconnectAutoTts()
            _uiState.update {
                it.copy(
                    messages = it.messages + userBubble + assistantBubble,
                    isStreaming = true,
                    pendingEditUserMessageId = null,
                    suppressComposerForChannelConflict = false,
                )
            }
            val sessionId = ensureSession()
            // Only the two bubbles added above are removed by key; earlier messages stay as they
            // were.
            if (sessionId == null) {
                // No session: drop the optimistic bubbles again.
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.filter { it.stableKey != userKey && it.stableKey != assistantKey },
                        isStreaming = false,
                    )
                }
                return@launch
            }
            performStream(sessionId, trimmed, assistantKey, askOrdinal, myGeneration)
        }
    }

    /** Replaces the given user message and everything after it with the new text and a fresh reply. */
    fun submitEditUserMessage(userMessageId: Long, newText: String) {
        val trimmed = newText.trim()
        if (trimmed.isEmpty()) return
        if (isVoiceChannelBusy()) {
            viewModelScope.launch {
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            }
            _uiState.update { it.copy(suppressComposerForChannelConflict = true) }
            return
        }
        val state = _uiState.value
        // Example: for messages [user id 5, reply, user id 7, reply], editing id 7 gives index 2,
        // and the prefix [user id 5, reply] is followed by the new user bubble and a fresh
        // streaming bubble.
        val index = state.messages.indexOfFirst {
            it.role.equals("user", ignoreCase = true) && it.messageId == userMessageId
        }
        if (index < 0) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }
        // Taken before the coroutine runs, so a rollback restores the list exactly as it was when
        // the edit was requested.
        val rollbackSnapshot = state.messages
        val prefix = state.messages.take(index)
        viewModelScope.launch {
            abortStream()
            val myGeneration = streamGeneration
            suppressStreamTextForScheduleQuery = false
            receivedQueryScheduleThisStream = false
            userAskOrdinalInSession += 1
            val askOrdinal = userAskOrdinalInSession
            val userKey = "u_edit_${System.nanoTime()}"
            val assistantKey = "a_edit_${System.nanoTime()}"
            resetStreamTtsBuffer(assistantKey)
            getAutoStreamTtsClient().beginTurn()
            maybePreconnectAutoTts()
            _uiState.update {
                it.copy(
                    messages = prefix +
                        ChatBubbleUi(userKey, "user", trimmed, userMessageId, isStreaming = false) +
                        ChatBubbleUi(assistantKey, "assistant", "", null, isStreaming = true),
                    isStreaming = true,
                    pendingEditUserMessageId = null,
                    suppressComposerForChannelConflict = false,
                )
            }
            // Reuses the current session id and calls ensureSession only when that id is blank; a
            // null result becomes empty and triggers the rollback below.
            val sessionId = _uiState.value.sessionId.trim().ifEmpty { ensureSession().orEmpty() }
            if (sessionId.isEmpty()) {
                rollbackAssistantStreamUi(rollbackSnapshot)
                return@launch
            }
            performStream(sessionId, trimmed, assistantKey, askOrdinal, myGeneration, userMessageId)
        }
    }

    /**
     * The channel counts as busy if either the manager state is not IDLE or the session phase is
     * anything but Idle or Ended.
     */
    fun isVoiceChannelBusy(): Boolean {
        val manager = RealtimeVoiceSessionManager.getInstance(appCtx)
        if (manager.state.value != AIConvState.IDLE) return true
        return when (manager.uiState.value.phase) {
            VoiceSessionPhase.Idle, VoiceSessionPhase.Ended -> false
            else -> true
        }
    }
}
