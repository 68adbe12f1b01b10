/*
 * Holds the assistant chat screen's state in a StateFlow and, on each bootstrap, decides whether
 * to keep the current conversation, switch to a requested session, or look up the most recent
 * history session. The private flags carry choices from one bootstrap call to the next. Session
 * reloads and the open-mode preference read run on the IO dispatcher inside viewModelScope, so
 * they stop when the view model is cleared.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.ui.AssistantEnterPerf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appCtx: Context = application.applicationContext
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    private var lastAppliedHistoryFingerprint: String? = null
    /**
     * Incremented before each latest-history launch, which passes its captured value on; after a
     * newer bootstrap, an older launch's value no longer equals this field.
     */
    private var latestOpenGeneration = 0L
    private var pendingAnchorMessageId: Long? = null
    private var pendingAutoResumeLatestHistory = false
    private var preferBlankNewSession = false
    private var receivedQueryScheduleThisStream = false
    private var resumeWithoutCreate = false
    private var userAskOrdinalInSession = 0
    private var pendingSendResources: List<RealtimeVoiceSelectedResource> = emptyList()

    fun bootstrap(
        resumeSessionId: String?,
        chatTypeArg: String,
        historySourceTypeArg: String,
        resumeWithoutCreate: Boolean,
        skipAutoResumeLatestHistory: Boolean,
        anchorMessageId: Long?,
    ) {
        AssistantEnterPerf.mark("bootstrap_start")
        // Null and whitespace-only ids both become empty, which means no session was requested.
        val sid = resumeSessionId?.trim().orEmpty()
        // With no requested session, a current session already set and no positive anchor, the
        // screen keeps what it shows and only the TTS preconnect step runs.
        if (
            sid.isEmpty() &&
            _uiState.value.sessionId.trim().isNotEmpty() &&
            (anchorMessageId == null || anchorMessageId <= 0L)
        ) {
            maybePreconnectAutoTts()
            AssistantEnterPerf.mark("bootstrap_end")
            return
        }
        val chat = chatTypeArg.trim().ifBlank { "text" }
        // Example: a blank chat type gives "text" and source "ai_chat"; "Voice" matches
        // case-insensitively and gives "ai_voice".
        val sourceArg = historySourceTypeArg.trim().ifBlank { if (chat.equals("voice", true)) "ai_voice" else "ai_chat" }
        // Zero or negative anchor ids count as no anchor.
        val anchor = anchorMessageId?.takeIf { it > 0L }
        // Reopening the already loaded session without an anchor only refreshes chat type, source
        // and error, so its messages and any running stream stay untouched.
        if (
            sid.isNotEmpty() &&
            sid == _uiState.value.sessionId.trim() &&
            anchor == null &&
            _uiState.value.messages.isNotEmpty()
        ) {
            this.resumeWithoutCreate = resumeWithoutCreate
            _uiState.update { st ->
                st.copy(chatType = chat, historySourceType = sourceArg, error = null)
            }
            Timber.tag("AssistantChatVM").i("bootstrap skip same-session already loaded session=$sid")
            AssistantEnterPerf.mark("bootstrap_end")
            return
        }
        if (sid.isNotEmpty()) {
            preferBlankNewSession = false
            pendingAutoResumeLatestHistory = false
            // The fingerprint is forgotten only on a session switch, so the new session's history
            // is never compared with the old one's.
            if (sid != _uiState.value.sessionId.trim()) {
                lastAppliedHistoryFingerprint = null
            }
        }
        this.resumeWithoutCreate = resumeWithoutCreate
        pendingAnchorMessageId = anchor
        val anchoredUnseen = anchor != null
        // Resuming a different session, or the same one at an anchor, drops the running stream,
        // per-session counters, attachments and pagination before the state is replaced.
        if (resumeWithoutCreate && sid.isNotEmpty() && (sid != _uiState.value.sessionId || anchoredUnseen)) {
            abortStream()
            userAskOrdinalInSession = 0
            receivedQueryScheduleThisStream = false
            setConversationResources(emptyList())
            pendingSendResources = emptyList<RealtimeVoiceSelectedResource>()
            lastAppliedHistoryFingerprint = null
            resetOlderHistoryPagination()
        }
        _uiState.update { st ->
            val clearAttachmentsAndOlderState = resumeWithoutCreate && sid.isNotEmpty() && (sid != st.sessionId || anchoredUnseen)
            st.copy(
                sessionId = sid,
                chatType = chat,
                historySourceType = sourceArg,
                messages = if (clearAttachmentsAndOlderState) emptyList() else st.messages,
                error = null,
                showTopLoadEarlierCta = false,
                streaming = if (clearAttachmentsAndOlderState) false else st.streaming,
                conversationSelectedResources = if (clearAttachmentsAndOlderState) emptyList() else st.conversationSelectedResources,
                loadOlderError = null,
            )
        }
        // When the latest-history lookup will run, preconnect waits for the preference read
        // instead of running at the end of bootstrap.
        val deferPreconnectForOpenLatest =
            sid.isEmpty() && !preferBlankNewSession && !skipAutoResumeLatestHistory
        if (sid.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                // An anchored open reloads without auto-scroll.
                reloadMessages(autoScroll = !anchoredUnseen)
            }
        } else if (!preferBlankNewSession && !skipAutoResumeLatestHistory) {
            latestOpenGeneration++
            val gen = latestOpenGeneration
            viewModelScope.launch(Dispatchers.IO) {
                val openMode = AssistantPrefs.getDefaultOpenMode(appCtx)
                // Any open mode other than "lastSession" keeps the blank session and runs the
                // deferred preconnect here.
                if (openMode != "lastSession") {
                    if (deferPreconnectForOpenLatest) maybePreconnectAutoTts()
                    return@launch
                }
                // Set before the lookup starts, so the flag is already true while the latest
                // session is being opened.
                pendingAutoResumeLatestHistory = true
                openLatestHistorySessionIfAny(gen)
            }
        }
        if (!deferPreconnectForOpenLatest) maybePreconnectAutoTts()
        AssistantEnterPerf.mark("bootstrap_end")
    }

}
