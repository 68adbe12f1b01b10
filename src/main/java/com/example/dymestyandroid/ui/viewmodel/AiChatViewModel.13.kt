/*
 * Drives the streaming turns of an AI chat screen: retrying an interrupted assistant reply,
 * regenerating a reply, editing a user message, and renaming a session. Each streaming action
 * follows the same pattern. It abandons any active stream, cuts the message list at the target
 * bubble, shows an optimistic list through beginAssistantStreamUi with an empty streaming
 * assistant bubble, then starts the stream in a coroutine. If the start fails, it restores the
 * list captured beforehand via rollbackAssistantStreamUi. All actions read and write the shared
 * _uiState and set its isStreaming flag before launching.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.data.aichat.resolveRegenerateBubbleIndex
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Reset to false before a retry launches its stream through launchNormalStream.
     */
    private var activeStreamIsRegenerate = false

    private val appCtx: Application = getApplication()

    private val _uiState = MutableStateFlow(AiChatUiState())

    /**
     * Returns false without starting a stream when the user text is blank, session sync fails, or
     * no session id is known afterwards. The caller treats false as a signal to roll the UI back.
     */
    private suspend fun launchRetryStreamAfterInterrupt(
        precedingUser: ChatBubbleUi,
        assistantKey: String,
    ): Boolean {
        val messageContent = precedingUser.content.trim()
        if (messageContent.isEmpty()) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return false
        }
        // Snapshot taken before syncSessionBeforeStream, because the sync may change
        // activeSessionId.
        val curSnapBeforeSync = _uiState.value.activeSessionId.trim()

        if (!syncSessionBeforeStream(forRegenerate = false)) return false

        // Keep the session that was active before syncing.
        if (curSnapBeforeSync.isNotEmpty() && _uiState.value.activeSessionId.trim() != curSnapBeforeSync) {
            setState { it.copy(activeSessionId = curSnapBeforeSync) }
        }

        // Falls back to the post-sync id only when nothing was active before. For example, ""
        // before and "s1" after gives curSnap "s1".
        val curSnap = curSnapBeforeSync.ifEmpty { _uiState.value.activeSessionId.trim() }
        if (curSnap.isEmpty()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return false
        }
        // The retry resends the preceding user text with that bubble's messageId. The stream fills
        // the assistantKey bubble, and precedingUser.stableKey identifies the user bubble it
        // answers.
        val serverUserMessageId = precedingUser.messageId

        activeStreamIsRegenerate = false
        trackReplyStart("send")
        launchNormalStream(
            withLocationDeclaration(
                StreamChatReq(
                    session_id = curSnap,
                    content = messageContent,
                    chat_type = getChatTypeForApi(),
                    recording_id = getRecordingServerIdForApi(),
                    client_user_message_id = serverUserMessageId,
                ),
            ),
            assistantKey,
            precedingUser.stableKey,
        )
        return true
    }

    /**
     * Returns silently if no bubble has the given key.
     */
    private fun retryAssistantStreamForInterruptedTurn(assistantStableKey: String) {
        val uiState = _uiState.value
        val assistantIndex = uiState.uiMessages.indexOfFirst { it.stableKey == assistantStableKey }
        if (assistantIndex < 0) return

        // Picks the last user bubble before the assistant. With [u1, a1, u2, a2] and a2 as the
        // target, assistantIndex is 3, precedingUser is u2, and prefix is [u1, a1, u2].
        val precedingUser = uiState.uiMessages.subList(0, assistantIndex)
            .lastOrNull { it.role.equals("user", ignoreCase = true) }
        // A missing user bubble also yields an empty string here, so the later precedingUser!! is
        // only reached when it is non-null.
        if (precedingUser?.content?.trim().orEmpty().isEmpty()) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }

        val prefix = uiState.uiMessages.take(assistantIndex)
        // A nanoTime-based key gives the replacement bubble a key different from the interrupted
        // one.
        val newKey = "a_retry_${System.nanoTime()}"

        abandonActiveStreamWithoutReload()

        setState { it.copy(isStreaming = true) }

        val lastId = newKey

        beginAssistantStreamUi(
            lastId,
            clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = lastId,
                role = "assistant",
                content = "",
                messageId = null,
                isStreaming = true,
            ),
        )

        viewModelScope.launch {
            if (!launchRetryStreamAfterInterrupt(precedingUser!!, newKey)) {
                // Rolls back to the list captured before the change, which brings the interrupted
                // bubble back.
                rollbackAssistantStreamUi(uiState.uiMessages)
            }
        }
    }

    /**
     * Regenerates the assistant reply [assistantMessageId], dropping it and every later bubble
     * before streaming the new reply.
     *
     * @param assistantOrdinal ordinal used to locate the bubble ([resolveRegenerateBubbleIndex]);
     *   counted from the earlier assistant bubbles when null.
     */
    fun regenerateAssistant(
        assistantMessageId: Long,
        currentUserMessageId: Long? = null,
        targetAssistantStableKey: String? = null,
        assistantOrdinal: Int? = null,
        /** Server `message_id` of the user turn immediately preceding this assistant reply. */
        precedingUserMessageId: Long? = null,
        allowEmptyStreamRetry: Boolean = false,
    ) {
        // TTS is stopped and the old stream abandoned before the bubble index is resolved against
        // the current list.
        stopAssistantTts("regenerate_stop_tts messageId=$assistantMessageId")
        abandonActiveStreamWithoutReload()

        val uiState = _uiState.value
        val msgs = uiState.uiMessages
        val aIdx = resolveRegenerateBubbleIndex(
            uiMessages = msgs,
            targetAssistantStableKey = targetAssistantStableKey,
            assistantMessageId = assistantMessageId,
            assistantOrdinal = assistantOrdinal,
            precedingUserMessageId = precedingUserMessageId,
        )
        if (aIdx < 0) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }

        val prefix = msgs.take(aIdx)
        // Reuses the caller's stable key when one is given, so the replacement bubble keeps the
        // same key. Otherwise a fresh key is made.
        val regenKey = targetAssistantStableKey ?: "a_reg_${System.nanoTime()}"
        // Without an explicit ordinal, counts the assistant bubbles before the target. For prefix
        // [u, a, u], regenOrdinal is 1.
        val regenOrdinal =
            assistantOrdinal ?: prefix.count { it.role.equals("assistant", ignoreCase = true) }
        val pendingRegen = RegenerateTarget(
            assistantMessageId = assistantMessageId,
            currentUserMessageId = currentUserMessageId,
            targetAssistantStableKey = regenKey,
            assistantOrdinal = regenOrdinal,
            precedingUserMessageId = precedingUserMessageId,
        )

        setState { it.copy(isStreaming = true) }

        // Unlike retry and edit, the new bubble carries the original assistantMessageId, and
        // auto-follow is forced on.
        beginAssistantStreamUi(
            regenKey,
            clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = regenKey,
                role = "assistant",
                content = "",
                messageId = assistantMessageId,
                isStreaming = true,
            ),
            forceEnableAutoFollow = true,
        )

        viewModelScope.launch {
            if (!launchRegenerateStream(pendingRegen, regenKey, allowEmptyStreamRetry)) {
                rollbackAssistantStreamUi(msgs)
            }
        }
    }

    /**
     * Edit a user bubble: branch from its position (discard later messages), then stream.
     */
    fun submitEditUserMessage(userMessageId: Long, newText: String) {
        val text = newText.trim()
        // Blank edits are ignored without a toast.
        if (text.isEmpty()) return
        logAiChatEvent("user_message_edit_commit", extra = mapOf("text_len" to text.length.toString()))
        abandonActiveStreamWithoutReload()
        val uiState = _uiState.value
        // Matches both the role and the server messageId, so an assistant bubble with the same id
        // is never picked.
        val uidx = uiState.uiMessages.indexOfFirst {
            it.role.equals("user", ignoreCase = true) && it.messageId == userMessageId
        }
        if (uidx < 0) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }
        // The two keys come from separate nanoTime calls, so the user and assistant bubbles get
        // distinct keys.
        val optimNewUser = "u_edit_${System.nanoTime()}"
        val optimSend = "a_edit_${System.nanoTime()}"
        // The prefix excludes the edited bubble; it is replaced by a new user bubble with the same
        // messageId and the new text.
        val prefix = uiState.uiMessages.take(uidx)
        setState { it.copy(isStreaming = true) }
        beginAssistantStreamUi(
            optimSend,
            clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = optimNewUser,
                role = "user",
                content = text,
                messageId = userMessageId,
            ) + ChatBubbleUi(
                stableKey = optimSend,
                role = "assistant",
                content = "",
                messageId = null,
                isStreaming = true,
            ),
        )
        viewModelScope.launch {
            // Any failure to get a session restores the list as it was before the edit.
            if (!syncSessionBeforeStream(false)) {
                rollbackAssistantStreamUi(uiState.uiMessages)
                return@launch
            }
            // Unlike the retry path, this uses the post-sync session id directly.
            val curSnap = _uiState.value.activeSessionId.trim()
            if (curSnap.isEmpty()) {
                rollbackAssistantStreamUi(uiState.uiMessages)
                return@launch
            }
            trackReplyStart("send")
            launchNormalStream(
                withLocationDeclaration(
                    StreamChatReq(
                        session_id = curSnap,
                        content = text,
                        chat_type = getChatTypeForApi(),
                        recording_id = getRecordingServerIdForApi(),
                        client_user_message_id = userMessageId,
                    ),
                ),
                optimSend,
                optimNewUser,
            )
        }
    }

    /**
     * The rename runs in viewModelScope, so it is cancelled if the view model is cleared.
     */
    fun renameSession(item: SessionList, newTitle: String) {
        viewModelScope.launch {
            renameSessionBody(newTitle, item)
        }
    }

}
