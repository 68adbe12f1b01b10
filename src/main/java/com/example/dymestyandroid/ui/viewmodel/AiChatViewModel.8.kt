/*
 * Runs the AI chat streams and the regenerate flow. It starts normal and regenerate streams
 * through streamCtrl and gives each one callbacks bound to the key of its assistant bubble. The
 * completion callbacks first apply any buffered text deltas. They then read and reset the
 * per-stream flags, finalize the bubble and record the reply outcome. After that they either
 * persist the messages or launch follow-up work. Before a regenerate, the session is synced and
 * the assistant message id is resolved from a hint, the local id cache or a full message reload.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RestartStreamChatReq
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.findAssistantBubbleAfterReload
import com.example.dymestyandroid.data.aichat.normalizeApiMessagesForDisplay
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    // --- Streaming ---
    internal val streamCtrl = AiChatStreamController()
    /**
     * Read and reset to false by each completion callback, so the next stream starts from false.
     * Its value decides whether a stopped or regenerate stream counts as having produced text.
     */
    private var activeStreamReceivedDelta: Boolean = false
    private var activeStreamIsRegenerate: Boolean = false
    /**
     * Used together with pendingLocationRequestId: a finished stream keeps its bubble loading only
     * when both are set and this key matches that stream's bubble.
     */
    private var pendingLocationAssistantKey: String? = null
    private var pendingLocationRequestId: String? = null
    internal val appCtx: Application = getApplication()
    internal val repository = AiChatRepository()
    internal val _uiState: MutableStateFlow<AiChatUiState>

    private companion object

    /**
     * Reads the session id and messages when the coroutine runs, not when it is scheduled. A blank
     * session id skips persisting.
     */
    private fun persistCurrentMessagesAsync() {
        viewModelScope.launch {
            val sid = _uiState.value.activeSessionId.trim()
            if (sid.isNotEmpty()) persistMessagesToLocal(sid, _uiState.value.uiMessages)
        }
    }

    /**
     * Buffered deltas are flushed before finalizing so text already received reaches the bubble. A
     * null exception message falls back to "request_failed" for tracking and to a string resource
     * for the toast.
     */
    private fun buildStreamOnError(assistantKey: String): (Throwable) -> Unit {
        return { e ->
            flushStreamingTextDeltaImmediate()
            finalizeStreamingUi(assistantKey)
            trackReplyResult(false, e.message ?: "request_failed")
            showToast(e.message ?: appCtx.getString(R.string.common_request_failed))
        }
    }

    private fun buildStreamOnFinally(assistantKey: String): () -> Unit {
        return {
            flushStreamingTextDeltaImmediate()
            val manualStopped = consumeManualStopRequested()
            // Captured before the reset two lines down, because every later branch depends on it.
            val hadDelta = activeStreamReceivedDelta
            activeStreamIsRegenerate = false
            activeStreamReceivedDelta = false
            val pendingLocationAssistantKeySnapshot = pendingLocationAssistantKey
            val pendingLocationRequestIdSnapshot = pendingLocationRequestId
            // All three must hold. If awaitingLocation is true but the pending prompt belongs to
            // another bubble key, the normal finalize path runs instead.
            if (
                _uiState.value.awaitingLocation &&
                pendingLocationRequestIdSnapshot != null &&
                pendingLocationAssistantKeySnapshot == assistantKey
            ) {
                // The stream ended while a location request is pending: keep the prompt bubble.
                Timber.tag("AiChatLocation")
                    .i("stream_end awaiting location keep prompt key=$assistantKey")
                // Leaves uiLoading true on the prompt bubble while streaming is turned off, so the
                // bubble still shows as waiting for the location answer. The reply is counted as a
                // success.
                setState { st ->
                    st.copy(
                        uiMessages = st.uiMessages.map {
                            if (it.stableKey == assistantKey) it.copy(uiLoading = true) else it
                        },
                        streamingMode = false,
                        awaitingLocation = true,
                    )
                }
                trackReplyResult(true)
            } else {
                finalizeStreamingUi(assistantKey)
                if (manualStopped) {
                    // A stop before the first delta records failure with "cancelled". A stop after
                    // text arrived records success with no reason.
                    trackReplyResult(hadDelta, if (hadDelta) null else "cancelled")
                    persistCurrentMessagesAsync()
                } else {
                    trackReplyResult(true)
                    // Work after a normal completion runs in a new coroutine, since this callback
                    // is not suspending.
                    viewModelScope.launch {
                        finishStreamWithDelta(this@AiChatViewModel)
                    }
                }
            }
        }
    }

    /**
     * Unlike the normal stream, this has no location branch. A regenerate that ends without any
     * delta and without a manual stop is tracked as "empty_summary" and handed to
     * retryEmptyRegenerate with the attempted message id.
     */
    private fun buildRegenerateOnFinally(
        assistantKey: String,
        attemptedAssistantMessageId: Long,
        allowEmptyStreamRetry: Boolean,
    ): () -> Unit {
        return {
            flushStreamingTextDeltaImmediate()
            val manualStopped = consumeManualStopRequested()
            val hadDelta = activeStreamReceivedDelta
            activeStreamIsRegenerate = false
            activeStreamReceivedDelta = false
            finalizeStreamingUi(assistantKey)
            if (manualStopped) {
                trackReplyResult(hadDelta, if (hadDelta) null else "cancelled")
                persistCurrentMessagesAsync()
            } else {
                if (!hadDelta) {
                    trackReplyResult(false, "empty_summary")
                    viewModelScope.launch { retryEmptyRegenerate(this@AiChatViewModel, allowEmptyStreamRetry, attemptedAssistantMessageId) }
                } else {
                    trackReplyResult(true)
                    viewModelScope.launch { finishRegenerateWithDelta(this@AiChatViewModel) }
                }
            }
        }
    }

    private fun launchNormalStream(body: StreamChatReq, assistantKey: String, userStableKey: String) {
        streamCtrl.start(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = body,
            onEvent = attachSseToAssistantKey(assistantKey, userStableKey),
            onError = buildStreamOnError(assistantKey),
            onFinally = buildStreamOnFinally(assistantKey),
        )
    }

    /**
     * Returns false if session sync fails or no session id can be found, and true once the
     * regenerate stream has been started.
     */
    internal suspend fun launchRegenerateStream(target: RegenerateTarget, assistantKey: String, allowEmptyStreamRetry: Boolean): Boolean {
        val sessionIdBeforeSync = _uiState.value.activeSessionId.trim()
        if (!syncSessionBeforeStream(forRegenerate = true)) return false
        // If the sync replaced a non-blank session id, the earlier one is written back so the
        // regenerate targets the conversation the user saw.
        if (sessionIdBeforeSync.isNotEmpty() && _uiState.value.activeSessionId.trim() != sessionIdBeforeSync) {
            setState { it.copy(activeSessionId = sessionIdBeforeSync) }
        }
        // Example: an id of "" before sync and "s1" after gives "s1". An id of "s0" before always
        // wins.
        val sid = sessionIdBeforeSync.ifEmpty { _uiState.value.activeSessionId.trim() }
        if (sid.isEmpty()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return false
        }
        trackReplyStart(requestKind = "regenerate")
        streamCtrl.startRegenerate(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = withLocationDeclaration(
                RestartStreamChatReq(
                    sessionId = sid,
                    chatType = getChatTypeForApi(),
                    messageId = target.assistantMessageId,
                    userMessageId = target.currentUserMessageId,
                    recordingServerId = getRecordingServerIdForApi(),
                ),
            ),
            onEvent = attachSseToAssistantKey(assistantKey, null),
            onError = buildStreamOnError(assistantKey),
            onFinally = buildRegenerateOnFinally(assistantKey, target.assistantMessageId, allowEmptyStreamRetry),
        )
        return true
    }

    /**
     * Resolves the assistant id in order: a positive hint id, then a cache lookup by session, role
     * and content, then a server reload of all messages. It returns null if there is no session or
     * the reload fails.
     */
    private suspend fun resolveAssistantMessageIdForRegenerate(hints: RegenerateRequestHints): Long? {
        // A hint id of 0 or below is treated as absent and falls through to the cache.
        hints.hintMessageId?.takeIf { it > 0L }?.let { return it }

        val sid = _uiState.value.activeSessionId.trim()
        if (sid.isEmpty()) return null

        val hintedId = AiChatMessageIdCache.lookup(
            appContext = appCtx,
            sessionId = sid,
            role = "assistant",
            content = hints.hintContent,
        )
        if (hintedId != null) return hintedId

        // Network or parsing exceptions become null here, so a failed reload returns null instead
        // of throwing.
        val apiList = withContext(Dispatchers.IO) {
            runCatching { repository.getAllMessageList(sid) }.getOrNull()
        } ?: return null
        if (apiList.code != 200 || apiList.data == null) return null

        val normalized = normalizeApiMessagesForDisplay(apiList.data!!.content)
        val bubbles = mapApiMessagesToUi(normalized, sid, appCtx)
        // Matches the reloaded bubbles against the hints, using a bubble built from the hinted
        // key, content and id as a fingerprint. If the match has no messageId, the preceding user
        // message id is returned instead.
        return findAssistantBubbleAfterReload(
            bubbles,
            hintStableKey = hints.hintStableKey,
            hintMessageId = hints.hintMessageId,
            hintContent = hints.hintContent,
            hintAssistantOrdinal = hints.assistantOrdinal,
            hintPrecedingUserMessageId = hints.precedingUserMessageId,
            oldAssistantForFingerprint = ChatBubbleUi(
                stableKey = hints.hintStableKey,
                role = "assistant",
                content = hints.hintContent,
                messageId = hints.hintMessageId,
            ),
        ).messageId ?: hints.precedingUserMessageId
    }
}
