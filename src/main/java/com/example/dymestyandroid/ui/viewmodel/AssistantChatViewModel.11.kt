/*
 * Turns a streamed assistant reply into UI state and automatic speech. Each stream event patches
 * the bubble whose stable key matches the reply, inside an immutable state held in a
 * MutableStateFlow. Text is also collected into a separate buffer for auto TTS. Meta events bring
 * server message ids and language hints; these stamp the bubbles and configure the TTS client.
 * Every id learned is stored in AiChatMessageIdCache by session, role and content. To regenerate a
 * reply, the assistant message id is taken from the hints, then from the cache, then from a full
 * reload of the session's messages. Rollback restores a saved bubble list and stops playback.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.findAssistantBubbleAfterReload
import com.example.dymestyandroid.data.aichat.normalizeApiMessagesForDisplay
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val appCtx = application.applicationContext

    private val repository = AiChatRepository()

    private val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * Reply text kept for auto TTS apart from the bubble content; Meta handling checks whether it
     * is non-empty before marking TTS as preparing.
     */
    private val streamTtsRaw = StringBuilder()
    /**
     * Last TTS language applied from a Meta event; it is compared ignoring case only to log
     * whether the language switched.
     */
    private var streamTtsLang: String? = null
    /**
     * True only when the latest regional Meta event set ttsLocaleRequired to true; it is passed on
     * to onContentLanguageCode.
     */
    private var streamTtsRequireLocaleMatch: Boolean = false
    /**
     * Set once a Meta event carries both ttsLanguageCode and ttsLocaleRequired; after that, a Meta
     * event with only contentLanguageCode counts as a protocol mix.
     */
    private var streamTtsSawRegionalProtocol: Boolean = false
    /**
     * While true, later Meta events skip both language configuration branches.
     */
    private var streamTtsStoppedForProtocol: Boolean = false

    /**
     * When true, incoming text deltas are neither appended to [ChatBubbleUi.content] nor fed to the stream TTS buffer.
     */
    private var suppressStreamTextForScheduleQuery: Boolean = false

    /**
     * Tries three sources in order: a positive hint id, the cached id for the hinted assistant
     * content, then a reload of the session. If none gives an id, it returns
     * precedingUserMessageId, which may itself be null.
     */
    private suspend fun resolveAssistantMessageIdForRegenerate(
        sid: String,
        h: RegenerateRequestHints,
    ): Long? {
        // Zero or negative hint ids are treated as absent.
        h.hintMessageId?.takeIf { it > 0L }?.let { return it }
        AiChatMessageIdCache.lookup(appCtx, sid, "assistant", h.hintContent)?.let { return it }
        // The reload runs on the IO dispatcher, and runCatching turns any exception into null. A
        // network failure therefore falls back to precedingUserMessageId.
        val reloadList = withContext(Dispatchers.IO) {
            runCatching { repository.getAllMessageList(sid) }.getOrNull()
        } ?: return h.precedingUserMessageId
        // A response code other than 200, or missing data, takes the same fallback.
        if (reloadList.code != 200 || reloadList.data == null) return h.precedingUserMessageId
        // Bubbles are rebuilt with the same stableKey scheme as the live list. For example, id 42
        // becomes "msg_42", and a message at index 3 with no id and role assistant becomes
        // "api_3_assistant".
        val mapped = normalizeApiMessagesForDisplay(reloadList.data!!.content).mapIndexed { i, m ->
            val mid = m.id?.takeIf { it > 0L }
            ChatBubbleUi(
                stableKey = mid?.let { "msg_$it" } ?: "api_${i}_${m.role}",
                role = m.role,
                content = m.content,
                messageId = mid,
            )
        }
        // The old bubble is rebuilt from the hints so the matcher has something to compare
        // against. If the matched bubble has no id, the preceding user id is returned.
        return findAssistantBubbleAfterReload(
            mapped = mapped,
            regeneratingStableKey = h.hintStableKey,
            regeneratingMessageId = h.hintMessageId,
            hintContent = h.hintContent,
            assistantOrdinal = h.assistantOrdinal,
            precedingUserMessageId = h.precedingUserMessageId,
            oldBubble = ChatBubbleUi(h.hintStableKey, "assistant", h.hintContent, h.hintMessageId),
        ).messageId ?: h.precedingUserMessageId
    }

    /**
     * The TTS buffer is reset and playback stopped before the snapshot is restored, so no
     * rolled-back text is spoken.
     */
    private fun rollbackAssistantStreamUi(snapshot: List<ChatBubbleUi>) {
        resetStreamTtsBuffer(null)
        stopAssistantTts("regenerate_rollback")
        _uiState.update {
            it.copy(
                isStreaming = false,
                streamCancelBusy = false,
                messages = snapshot,
            )
        }
    }

    /**
     * askNumber is only forwarded to client actions; the location events get the bubble key
     * instead.
     */
    private fun handleAssistantStreamEvent(
        ev: AiChatStreamEvent,
        assistantMsgId: String,
        askNumber: Int,
    ) {
        when (ev) {
            is AiChatStreamEvent.TextDelta -> {
                // Text deltas are dropped entirely while a schedule-query reply is being suppressed.
                if (!suppressStreamTextForScheduleQuery) {
                    // Text is buffered before the flush, so the flush can see the new delta.
                    streamTtsRaw.append(ev.text)
                    flushStreamTextToAutoTts()
                    _uiState.update { st ->
                        val list = st.messages.toMutableList()
                        // indexOfLast picks the newest bubble if a key repeats. If no bubble
                        // matches, the state is copied unchanged.
                        val idx = list.indexOfLast { it.stableKey == assistantMsgId }
                        if (idx >= 0) {
                            val old = list[idx]
                            val next = old.copy(content = old.content + ev.text)
                            // Once the bubble has a server id, that id is stored against the
                            // bubble's whole content after every delta, so the cache always keys
                            // on the latest text.
                            next.messageId?.let { mid ->
                                AiChatMessageIdCache.remember(
                                    appCtx,
                                    st.sessionId,
                                    next.role,
                                    next.content,
                                    mid,
                                )
                            }
                            list[idx] = next
                        }
                        st.copy(messages = list)
                    }
                }
            }
            is AiChatStreamEvent.Meta -> {
                val assistantMessageId = ev.assistantMessageId
                val contentLanguageCode = ev.contentLanguageCode?.takeIf { it.isNotBlank() }
                val userMessageId = ev.userMessageId
                val languageLocked = ev.languageLocked
                val languageProvisional = ev.languageProvisional
                val ttsLanguageCode = ev.ttsLanguageCode?.takeIf { it.isNotBlank() }
                val ttsLocaleRequired = ev.ttsLocaleRequired
                val ttsErrorCode = ev.ttsErrorCode?.takeIf { it.isNotBlank() }
                // The regional protocol needs both ttsLanguageCode and ttsLocaleRequired; having
                // only one of them is treated as partial.
                val ttsLangPresent = !ttsLanguageCode.isNullOrBlank()
                val ttsLocalePresent = ttsLocaleRequired != null
                Timber.tag("AssistantBubbleDiag").i(
                    "source=stream_meta USED={assistantMessageId=$assistantMessageId,contentLanguageCode=${ev.contentLanguageCode},ttsLanguageCode=${ev.ttsLanguageCode},ttsLocaleRequired=${ev.ttsLocaleRequired},ttsErrorCode=${ev.ttsErrorCode}} UNUSED={userMessageId=$userMessageId,languageLocked=$languageLocked,languageProvisional=$languageProvisional}",
                )
                // Checks run in this order: any TTS error code stops stream TTS first. Next, xor
                // catches meta that carries only one of the two regional fields. Last, a content
                // language arriving alone after regional meta has already been seen counts as a
                // protocol mix.
                if (!ttsErrorCode.isNullOrBlank()) {
                    stopStreamTtsForProtocol("tts_error:$ttsErrorCode")
                } else {
                    if (ttsLangPresent xor ttsLocalePresent) {
                        stopStreamTtsForProtocol("tts_meta_partial")
                    } else if (streamTtsSawRegionalProtocol && !contentLanguageCode.isNullOrBlank() && !ttsLangPresent && !ttsLocalePresent) {
                        stopStreamTtsForProtocol("tts_meta_protocol_mix")
                    } else if (!streamTtsStoppedForProtocol) {
                        if (ttsLangPresent && ttsLocalePresent) {
                            streamTtsSawRegionalProtocol = true
                            val prev = streamTtsLang?.takeIf { it.isNotBlank() }
                            val incoming = ttsLanguageCode
                            // changed is only logged. For example, prev "en" and incoming "EN" do
                            // not count as a switch.
                            val changed = prev != null &&
                                    incoming?.equals(prev, ignoreCase = true) == false
                            streamTtsLang = ttsLanguageCode
                            streamTtsRequireLocaleMatch = ttsLocaleRequired == true
                            getAutoStreamTtsClient().onContentLanguageCode(
                                ttsLanguageCode,
                                streamTtsRequireLocaleMatch,
                            )
                            ensureStreamPcmCaptureStarted()
                            // Marks TTS as preparing only if text already arrived before the
                            // language was known.
                            if (streamTtsRaw.isNotEmpty()) markTtsPreparingIfNeeded()
                            Timber.tag("AssistantChatVM").i(
                                "tts_meta regional lang=$incoming required=${ttsLocaleRequired == true} prev=$prev switched=$changed",
                            )
                        } else if (!ttsLangPresent && !ttsLocalePresent && !contentLanguageCode.isNullOrBlank()) {
                            // Legacy path: only contentLanguageCode is present, so locale matching
                            // is turned off.
                            val prev = streamTtsLang?.takeIf { it.isNotBlank() }
                            val incoming = contentLanguageCode
                            val changed = prev != null && incoming.equals(prev, ignoreCase = true).not()
                            streamTtsLang = incoming
                            streamTtsRequireLocaleMatch = false
                            getAutoStreamTtsClient().onContentLanguageCode(incoming, false)
                            ensureStreamPcmCaptureStarted()
                            if (streamTtsRaw.isNotEmpty()) markTtsPreparingIfNeeded()
                            Timber.tag("AssistantChatVM").i(
                                "tts_meta legacy contentLang=$incoming prev=$prev switched=$changed",
                            )
                        }
                    }
                }
                // The bubble is updated whatever happened with TTS. Null fields in the event keep
                // the bubble's previous values.
                _uiState.update { st ->
                    val list = st.messages.toMutableList()
                    val idx = list.indexOfLast { it.stableKey == assistantMsgId }
                    if (idx >= 0) {
                        val old = list[idx]
                        val next = old.copy(
                            messageId = assistantMessageId ?: old.messageId,
                            contentLanguageCode = contentLanguageCode ?: old.contentLanguageCode,
                            ttsLanguageCode = ttsLanguageCode ?: old.ttsLanguageCode,
                        )
                        next.messageId?.let { mid ->
                            AiChatMessageIdCache.remember(appCtx, st.sessionId, next.role, next.content, mid)
                        }
                        list[idx] = next
                    }
                    // The server's user id is given to the newest user bubble that has no id yet,
                    // and is cached against that bubble's content.
                    if (userMessageId != null) {
                        val uIdx = list.indexOfLast {
                            it.role.equals("user", ignoreCase = true) && it.messageId == null
                        }
                        if (uIdx >= 0) {
                            val u = list[uIdx].copy(messageId = userMessageId)
                            AiChatMessageIdCache.remember(appCtx, st.sessionId, u.role, u.content, userMessageId)
                            list[uIdx] = u
                        }
                    }
                    st.copy(messages = list)
                }
                // Flushes again after the language setup, so text already buffered can now reach
                // TTS.
                flushStreamTextToAutoTts()
                // The PCM capture is rebound only when this event carried an assistant message id.
                if (ev.assistantMessageId != null) {
                    rebindStreamPcmCaptureIfNeeded()
                }
            }
            is AiChatStreamEvent.Suggestions,
            is AiChatStreamEvent.StreamDone,
            -> Unit
            is AiChatStreamEvent.ClientAction -> applyClientAction(ev, askNumber)
            is AiChatStreamEvent.LocationRequired -> handleLocationRequired(ev, assistantMsgId)
            is AiChatStreamEvent.LocationSnapshot -> handleLocationSnapshot(ev, assistantMsgId)
        }
    }

}
