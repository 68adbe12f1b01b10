/*
 * Holds the state of an AI chat screen while one assistant reply streams in as events, and updates
 * the matching message bubbles by their stable keys. The handler from attachSseToAssistantKey
 * routes each event: text deltas collect in a buffer that is flushed at most every 50 ms, metadata
 * sets ids and language codes, and StreamDone flushes the buffer and ends the bubble's streaming
 * state. Every event restarts an idle timer. All UI changes go through setState on _uiState, and
 * message ids are also written to AiChatMessageIdCache together with the content the bubble has at
 * that moment.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    lateinit var _uiState: MutableStateFlow<AiChatUiState>

    /**
     * Passed to AiChatMessageIdCache on every id write.
     */
    val appCtx: Application = getApplication<Application>()

    val streamCtrl = AiChatStreamController()

    /**
     * Cleared by finalizeStreamingUi once the streaming UI is ended.
     */
    private var activeStreamAssistantKey: String? = null

    private var streamIdleJob: Job? = null
    private var lastStreamSuggestions: List<String>? = null

    /**
     * Holds delta text not yet applied to the bubble. It always belongs to
     * streamingDeltaAssistantKey and is emptied on each flush.
     */
    private val streamingDeltaBuffer = StringBuilder()
    private var streamingDeltaAssistantKey: String? = null
    private var streamingDeltaFlushJob: Job? = null

    /** 本轮流里是否已收到过任意 text delta。 */
    private var activeStreamReceivedDelta: Boolean = false

    /** 位置链路代号：放弃当前流时 +1。 */
    var locationFlowGeneration: Long = 0L
    /**
     * StreamDone compares this with its own key to decide whether to keep the bubble open while
     * waiting for a location.
     */
    private var pendingLocationAssistantKey: String? = null
    /**
     * The old timer is always cancelled first. A new one starts only when the bubble already shows
     * non-blank text, so a reply with no visible text yet gets no idle timer.
     */
    private fun resetStreamIdleTimeout(assistantKey: String) {
        cancelStreamIdleTimeout()
        val key = assistantKey
        val bubble = _uiState.value.uiMessages.find { it.stableKey == key }
        if (bubble?.content.isNullOrBlank()) return
        streamIdleJob = viewModelScope.launch {
            awaitStreamIdle(key)
        }
    }
    private fun onSseChunkReceived(assistantKey: String) {
        resetStreamIdleTimeout(assistantKey)
    }



    /**
     * With a null key, every assistant bubble still marked as streaming is ended. With a key, only
     * that bubble is ended. User messages are never touched, and the role match ignores case.
     */
    fun finalizeStreamingUi(affectedAssistantKey: String? = null) {
        cancelStreamIdleTimeout()
        activeStreamAssistantKey = null
        setState { state ->
            state.copy(
                streaming = false,
                uiMessages = state.uiMessages.map { m ->
                    if (!m.role.equals("assistant", ignoreCase = true)) m
                    else {
                        if (affectedAssistantKey == null) {
                            if (m.isStreaming) m.copy(isStreaming = false) else m
                        } else {
                            if (m.stableKey == affectedAssistantKey && m.isStreaming) m.copy(isStreaming = false) else m
                        }
                    }
                }
            )
        }
    }
    /**
     * Bumping locationFlowGeneration gives the current location flow a new generation number. The
     * stop flag is raised only if something was still active: streaming, waiting for a location,
     * or the controller still streaming.
     */
    private fun abandonActiveStreamWithoutReload() {
        if (_uiState.value.streaming || _uiState.value.awaitingLocation || streamCtrl.isStreaming()) {
            manualStopRequested = true
        }
        locationFlowGeneration++
        clearPendingLocationState()
        // 先落盘缓冲，再 cancel。
        flushStreamingTextDeltaImmediate()
        streamCtrl.cancel()
        setState { it.copy(awaitingLocation = false) }
    }
    /**
     * Read-and-clear flag: consumeManualStopRequested returns true once per request, then false
     * until the flag is set again.
     */
    private var manualStopRequested: Boolean = false
    private fun consumeManualStopRequested(): Boolean {
        if (!manualStopRequested) return false
        manualStopRequested = false
        return true
    }
    fun appendStreamingTextDelta(assistantKey: String, text: String) {
        if (text.isEmpty()) return
        activeStreamReceivedDelta = true
        Timber.tag("AiChatStream").d("%s", "append delta len=${text.length} text=${formatAiChatStreamTextForLog(text)}")
        // A delta for a different bubble first flushes the old buffer into the old bubble, so text
        // never goes to the wrong message.
        if (streamingDeltaAssistantKey != assistantKey) {
            flushStreamingTextDeltaImmediate()
            streamingDeltaAssistantKey = assistantKey
        }
        streamingDeltaBuffer.append(text)
        // At most one delayed flush is pending. For example, "He" and then "llo" arriving within
        // 50 ms give one state update that adds "Hello".
        if (streamingDeltaFlushJob?.isActive == true) return
        streamingDeltaFlushJob = viewModelScope.launch {
            delay(50L)
            flushStreamingTextDelta()
        }
    }

    private fun flushStreamingTextDelta() {
        // With no owner key, nothing is flushed and the buffer is left unchanged.
        val key = streamingDeltaAssistantKey ?: return
        if (streamingDeltaBuffer.isEmpty()) {
            streamingDeltaFlushJob = null
            return
        }
        // The buffer is copied and cleared before setState, so deltas that arrive later start a
        // new batch.
        val flushed = streamingDeltaBuffer.toString()
        streamingDeltaBuffer.clear()
        streamingDeltaFlushJob = null
        setState { state ->
            val activeSessionId = state.activeSessionId
            state.copy(
                uiMessages = state.uiMessages.map { m ->
                    if (m.stableKey == key) {
                        val nextContent = m.content + flushed
                        val next = m.copy(content = nextContent)
                        // Bubbles that already have a server id get their longer content recorded
                        // in the cache under the active session and their role.
                        next.messageId?.let { id ->
                            AiChatMessageIdCache.remember(
                                appCtx = appCtx,
                                sessionId = activeSessionId,
                                role = next.role,
                                content = next.content,
                                messageId = id
                            )
                        }
                        // If no bubble has this key, the flushed text is dropped.
                        next
                    } else {
                        m
                    }
                }
            )
        }
    }

    fun flushStreamingTextDeltaImmediate() {
        streamingDeltaFlushJob?.cancel()
        streamingDeltaFlushJob = null
        flushStreamingTextDelta()
        // Clearing the key means the next append starts a new owner without another flush.
        streamingDeltaAssistantKey = null
    }
    /**
     * Returns the event handler for one reply. userKeyForIds names the user bubble that should
     * receive the server's user message id.
     */
    private fun attachSseToAssistantKey(assistantKey: String, userKeyForIds: String?): suspend (AiChatStreamEvent) -> Unit = { ev ->
        onSseChunkReceived(assistantKey)
        when (ev) {
            is AiChatStreamEvent.TextDelta -> {
                appendStreamingTextDelta(assistantKey, ev.text)
            }
            is AiChatStreamEvent.Suggestions -> {
                lastStreamSuggestions = ev.items
                Timber.tag("AiChatStream").d("%s", "Suggestions applied key=$assistantKey items=${ev.items}")
                setState { state ->
                    state.copy(uiMessages = state.uiMessages.map { m ->
                        if (m.stableKey == assistantKey) {
                            m.copy(items = ev.items)
                        } else m
                    })
                }
            }
            is AiChatStreamEvent.Meta -> {
                // A blank or missing language code leaves the bubble unchanged.
                ev.contentLanguageCode?.takeIf { it.isNotBlank() }?.let { code ->
                    setState { state ->
                        state.copy(uiMessages = state.uiMessages.map { m ->
                            if (m.stableKey == assistantKey) m.copy(contentLanguageCode = code) else m
                        })
                    }
                }
                // Only positive ids are applied, and the user id is applied only when a user
                // bubble key was given. The cache gets the content the bubble holds right now.
                ev.userMessageId?.takeIf { it > 0L }?.let { uid ->
                    if (userKeyForIds != null) {
                        val previousUserContent = _uiState.value.uiMessages.find { it.stableKey == userKeyForIds }?.content.orEmpty()
                        AiChatMessageIdCache.remember(
                            appCtx = appCtx,
                            sessionId = _uiState.value.activeSessionId,
                            role = "user",
                            content = previousUserContent,
                            messageId = uid
                        )
                        setState { state ->
                            state.copy(uiMessages = state.uiMessages.map { m ->
                                if (m.stableKey == userKeyForIds) m.copy(messageId = uid) else m
                            })
                        }
                    }
                }
                // The assistant id is cached with the bubble's content as it is right now.
                ev.assistantMessageId?.takeIf { it > 0L }?.let { aid ->
                    val previous = _uiState.value.uiMessages.find { it.stableKey == assistantKey }?.content.orEmpty()
                    AiChatMessageIdCache.remember(
                        appCtx = appCtx,
                        sessionId = _uiState.value.activeSessionId,
                        role = "assistant",
                        content = previous,
                        messageId = aid
                    )
                    setState { state ->
                        state.copy(uiMessages = state.uiMessages.map { m ->
                            if (m.stableKey == assistantKey) m.copy(messageId = aid) else m
                        })
                    }
                }
            }
            is AiChatStreamEvent.StreamDone -> {
                cancelStreamIdleTimeout()
                // Flushing first makes the logged total length and the finished bubble include the
                // last buffered delta.
                flushStreamingTextDeltaImmediate()
                val done = _uiState.value.uiMessages.find { it.stableKey == assistantKey }?.content.orEmpty()
                Timber.tag("AiChatStream").d(
                    "%s",
                    "StreamDone key=$assistantKey totalLen=${done.length} text=${formatAiChatStreamTextForLog(done)}"
                )
                // While a location is still awaited for this same bubble, the stream is closed but
                // the bubble stays marked as streaming.
                if (_uiState.value.awaitingLocation && pendingLocationAssistantKey == assistantKey) {
                    // 位置等待中：不收尾气泡，只断开流。
                    streamCtrl.cancel()
                } else {
                    // Only this reply's bubble is ended, and other assistant bubbles keep their
                    // state.
                    finalizeStreamingUi(assistantKey)
                    streamCtrl.cancel()
                }
            }
            is AiChatStreamEvent.ClientAction -> Unit
            is AiChatStreamEvent.LocationRequired -> {
                handleAiChatLocationRequired(ev, assistantKey)
            }
            is AiChatStreamEvent.LocationSnapshot -> {
                handleAiChatLocationSnapshot(ev, assistantKey)
            }
        }
    }

}
