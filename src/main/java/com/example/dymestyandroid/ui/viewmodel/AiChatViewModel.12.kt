/*
 * Sends user messages and regenerates assistant replies for an AI chat screen. UI state lives in a
 * MutableStateFlow, and stream activity is tracked by a shared AiChatStreamController. submitSend
 * sends at once when a session is ready. While a session is still bootstrapping or being created,
 * it instead parks one request, and a single job waits for the session and then sends it.
 * requestRegenerateAssistant swaps the clicked assistant bubble and everything after it for an
 * empty streaming draft at once. It then resolves the server message id in a coroutine and either
 * streams the new reply or restores the list snapshot taken at the start. Neither path starts
 * while a stream is running.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.data.aichat.assistantOrdinalInConversation
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = getApplication<Application>()

    val streamCtrl = AiChatStreamController()
    private val _uiState = MutableStateFlow(AiChatUiState())
    private var newSessionJob: Job? = null
    /**
     * Holds at most one deferred send. Only the waiting job reads and clears it, so later calls
     * cannot overwrite it while it is set.
     */
    private var pendingSendDuringBootstrap: PendingSendRequest? = null
    private var pendingSendJob: Job? = null
    /**
     * When true and no session id is active yet, sends go through the queued bootstrap path
     * instead of the direct one.
     */
    var preferBlankNewSession: Boolean = false

    fun submitSend(
        text: String,
        branchFromMessageId: Long? = null,
        fromVoiceTranscript: Boolean = false,
        bypassVoiceInputMode: Boolean = false,
    ) {
        val trimmed = text.trim()
        val current = _uiState.value
        val lastMessage = current.uiMessages.lastOrNull()
        if (trimmed.isEmpty()) return
        // Any live stream, a pending location request, or a still-streaming last bubble blocks the
        // send, so two replies never stream at once.
        if (current.streaming || current.awaitingLocation || streamCtrl.isStreaming()) return
        if (lastMessage?.isStreaming == true) return
        // Typed text is dropped while voice input mode is on, unless it came from a transcript or
        // a bypassing suggestion.
        if (!fromVoiceTranscript && !bypassVoiceInputMode && current.voiceInputMode) return
        val sendParams = mapOf(
            "input_mode" to when {
                // Bypass is checked first, so a suggestion tapped while in voice mode is logged as
                // "suggestion", not "voice".
                bypassVoiceInputMode -> "suggestion"
                fromVoiceTranscript || current.voiceInputMode -> "voice"
                else -> "text"
            },
            "text_len" to trimmed.length.toString(),
        )
        logAiChatEvent("send_message", params = sendParams)

        // A session counts as not ready if one is being created, its creation job is still active,
        // or a blank new session is preferred but none is active.
        val needsNewSessionBootstrap = current.creatingSession ||
            (newSessionJob?.isActive == true) ||
            (preferBlankNewSession && _uiState.value.activeSessionId.isBlank())

        if (!current.sessionBootstrapLoading && !needsNewSessionBootstrap) {
            viewModelScope.launch {
                awaitNewSessionReady()
                performStreamSend(trimmed, branchFromMessageId)
            }
            return
        }

        // Only one send is queued while the session is still being set up.
        if (pendingSendDuringBootstrap != null) return
        pendingSendDuringBootstrap = PendingSendRequest(trimmed, branchFromMessageId)
        setState {
            it.copy(
                error = "",
            )
        }
        // An active waiting job will read the request just queued, so no second job is launched.
        if (pendingSendJob?.isActive == true) return
        pendingSendJob = viewModelScope.launch {
            awaitSessionBootstrap()
            awaitNewSessionReady()
            val pending = pendingSendDuringBootstrap
            // Cleared before sending so a new submit can queue again once this one starts.
            pendingSendDuringBootstrap = null
            if (pending == null) return@launch
            // A blank session id after both waits means no session was obtained, so the queued
            // text is dropped with a toast.
            if (_uiState.value.activeSessionId.isBlank()) {
                showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                return@launch
            }
            performStreamSend(pending.text, pending.branchFromMessageId)
        }
    }

    /**
     * Returns null if the bubble is not in the list, no id is found, or no ordinal is found.
     * Example: for [user id 5, assistant without id], clicking the assistant gives messageId 5 and
     * preceding user id 5.
     */
    private fun resolveRegenerateTarget(
        bubble: ChatBubbleUi,
        messages: List<ChatBubbleUi>,
        assistantOrdinalHint: Int? = null,
        precedingUserMessageIdHint: Long? = null,
    ): RegenerateTarget? {
        val clickedIdx = messages.indexOfFirst { it.stableKey == bubble.stableKey }
        if (clickedIdx < 0) return null
        val userAbove = messages.subList(0, clickedIdx).findLast { it.role.equals("user", true) }
        // Falls back to the preceding user message id when the assistant bubble has none yet.
        val oldMsgId = bubble.messageId ?: userAbove?.messageId ?: return null
        val assistantOrdinalClicked =
            assistantOrdinalHint ?: assistantOrdinalInConversation(messages, bubble.stableKey)
                ?: return null
        return RegenerateTarget(
            messageId = oldMsgId,
            precedingUserMessageId = userAbove?.messageId,
            assistantStableKey = bubble.stableKey,
            assistantOrdinal = assistantOrdinalClicked,
            truncateKeepThroughUserMessageId = precedingUserMessageIdHint ?: userAbove?.messageId,
        )
    }

    fun requestRegenerateAssistant(bubble: ChatBubbleUi) {
        if (_uiState.value.streaming) return
        if (streamCtrl.isStreaming()) return
        val cur = _uiState.value.uiMessages
        val clickedIdx = cur.indexOfFirst { it.stableKey == bubble.stableKey }
        if (clickedIdx < 0) return
        val ord = assistantOrdinalInConversation(cur, bubble.stableKey) ?: return
        val preUser = cur.subList(0, clickedIdx).findLast { it.role.equals("user", true) }
        // Keeps only the bubbles before the clicked one; clicking index 3 keeps indices 0 to 2.
        val prefix = cur.take(clickedIdx)
        // nanoTime makes each draft key distinct, so the new bubble never shares a stable key with
        // the one it replaces.
        val draftKey = "a_reg_${System.nanoTime()}"
        val hints = RegenerateRequestHints(
            prefixBeforeAssistant = prefix,
            assistantOrdinalHint = ord,
            assistantMessageIdHint = bubble.messageId,
            assistantContentHint = bubble.content,
            assistantStableKey = bubble.stableKey,
            precedingUserMessageIdHint = preUser?.messageId,
        )
        stopAssistantTts("regenerate_stop_tts messageId=${bubble.messageId}", ord.toString())
        // TTS and the old stream are stopped before streaming is set true, so no stale output
        // reaches the new draft.
        abandonActiveStreamWithoutReload()
        setState {
            it.copy(
                streaming = true,
            )
        }
        beginAssistantStreamUi(
            draftKey = draftKey,
            messages = prefix.clearAssistantSuggestions() + ChatBubbleUi(
                clientKey = draftKey,
                role = "assistant",
                content = "",
                messageId = bubble.messageId,
                isStreaming = true,
            ),
            revealLeadingTrim = true,
        )
        viewModelScope.launch {
            val resolvedId = resolveAssistantMessageIdForRegenerate(hints)
            val latestPrefix = prefix
            val preUserNow = latestPrefix.findLast { it.role.equals("user", true) }
            // The target keyed by draftKey points the stream at the new draft bubble, not at the
            // removed one.
            val target =
                resolvedId?.let {
                    RegenerateTarget(
                        messageId = it,
                        precedingUserMessageId = preUserNow?.messageId,
                        assistantStableKey = draftKey,
                        assistantOrdinal = ord,
                        truncateKeepThroughUserMessageId = preUserNow?.messageId,
                    )
                }
            if (target == null) {
                val lastUser = preUserNow
                // A plain retry is tried only when the user text is non-empty and neither the
                // clicked bubble nor that user message has a server id.
                if (lastUser != null && lastUser.content.trim().isNotEmpty() &&
                    bubble.messageId == null && lastUser.messageId == null
                ) {
                    val recovered = launchRetryStreamAfterInterrupt(lastUser, draftKey)
                    // Any failure restores the snapshot taken before the draft replaced the tail
                    // of the list.
                    if (!recovered) rollbackAssistantStreamUi(cur)
                } else {
                    rollbackAssistantStreamUi(cur)
                    showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
                }
                return@launch
            }
            logAiChatEvent(
                "regenerate",
                params = mapOf("message_index" to target.assistantOrdinal.toString()),
            )
            val ok = launchRegenerateStream(target, draftKey, allowEmptyStreamRetry = true)
            if (!ok) rollbackAssistantStreamUi(cur)
        }
    }

}
