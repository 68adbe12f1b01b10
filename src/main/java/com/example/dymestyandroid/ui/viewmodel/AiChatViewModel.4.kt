/*
 * Holds the AI chat screen state in a MutableStateFlow and ties together the remote session list,
 * a local message cache and saved preferences. After a remote refresh, the reconcile step decides
 * which session stays active, and persistLastOpenedSession records that choice together with a
 * recording id. Messages are read and written through AiChatMessageStore on the IO dispatcher, and
 * failures there are swallowed. API reloads are refused while a stream is running and are
 * serialized by a mutex.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.data.aichat.AiChatMessageStore
import com.example.dymestyandroid.storage.AiChatPrefs
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * When true, reconcile never switches to another listed session or creates one. It keeps the
     * current id or returns an empty string.
     */
    private var preferBlankNewSession: Boolean = false
    private val appCtx: Application = getApplication()
    private val streamCtrl = AiChatStreamController()
    private val reloadMutex = Mutex()
    private var routeChatTypeArg: String? = null
    /**
     * A value of 0 or below counts as absent, and persistLastOpenedSession then falls back to the
     * session's own audioRecordId.
     */
    private var routeRecordingServerIdArg: Long = -1L

    private val _uiState = MutableStateFlow(AiChatUiState())

    private companion object

    /**
     * Picks the session that should stay active once the remote session list has been
     * (or failed to be) refreshed, creating a new one when nothing usable is left.
     */
    private suspend fun reconcileActiveSessionAfterRemote(
        remoteSucceeded: Boolean,
        chatType: String,
        businessId: Long?,
    ): String {
        // The id is trimmed, so a whitespace-only id counts as having no active session.
        val current = _uiState.value.activeSessionId.trim()
        val sessionItems: List<SessionList> = _uiState.value.sessionItems

        // A voice route keeps its current session regardless of the remote result.
        val keepVoiceRoute = current.isNotEmpty() && routeChatTypeArg.equals("voice", ignoreCase = true)
        if (keepVoiceRoute) {
            // A blank chatType argument is stored as "voice" for this route.
            setState {
                it.copy(
                    activeSessionId = current,
                    chatType = chatType.trim().ifBlank { "voice" },
                )
            }
            return current
        }

        // An empty return here means no active session, and nothing is created in its place.
        if (preferBlankNewSession) {
            if (current.isNotEmpty()) {
                val match = sessionItems.firstOrNull { it.sessionId == current }
                if (match != null) {
                    // A blank chatType from the list is stored as null rather than an empty
                    // string.
                    setState { it.copy(chatType = match.chatType.trim().ifBlank { null }) }
                }
                return current
            }
            return ""
        }

        // On failure a session is never created, and only the existing list is used for picking.
        if (!remoteSucceeded) {
            if (current.isNotEmpty()) {
                return current
            }
            val preferred = pickPreferredSession(sessionItems)
            if (preferred != null) {
                setState {
                    it.copy(
                        activeSessionId = preferred.sessionId,
                        chatType = preferred.chatType.trim().ifBlank { null },
                    )
                }
                return preferred.sessionId
            }
            return ""
        }

        // The current id survives only if the refreshed list still contains it. For example, with
        // current "a" and list ["b","c"], control falls through to pickPreferredSession.
        if (current.isNotEmpty() && sessionItems.any { it.sessionId == current }) {
            val match = sessionItems.firstOrNull { it.sessionId == current }
            if (match != null) {
                setState { it.copy(chatType = match.chatType.trim().ifBlank { null }) }
            }
            return current
        }

        val preferred = pickPreferredSession(sessionItems)
        if (preferred != null) {
            setState {
                it.copy(
                    activeSessionId = preferred.sessionId,
                    chatType = preferred.chatType.trim().ifBlank { null },
                )
            }
            return preferred.sessionId
        }

        // If creation yields null, the caller gets an empty string.
        return createSessionAndUpsert(chatType, businessId) ?: ""
    }

    private suspend fun persistLastOpenedSession() {
        val sid = _uiState.value.activeSessionId.trim()
        // With no active session there is nothing to save.
        if (sid.isEmpty()) return
        val session = _uiState.value.sessionItems.firstOrNull { it.sessionId == sid }
        // The route's recording id wins; otherwise fall back to the session's own recording.
        var recordingId = routeRecordingServerIdArg
        // For example, a route id of -1 with a matching session whose audioRecordId is 42 saves
        // 42. With no matching session, -1 is saved.
        if (recordingId <= 0L) {
            recordingId = session?.audioRecordId ?: -1L
        }
        AiChatPrefs.saveLastOpenedSession(appCtx, sid, chatTypeForApi, recordingId)
    }

    private suspend fun loadMessagesFromLocal(sessionId: String): List<ChatBubbleUi> =
        withContext(Dispatchers.IO) {
            // Any exception produces an empty list, so an unreadable cache looks the same as a
            // session with no messages.
            runCatching { AiChatMessageStore.load(appCtx, sessionId) }.getOrDefault(emptyList())
        }

    private suspend fun persistMessagesToLocal(sessionId: String, messages: List<ChatBubbleUi>) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        withContext(Dispatchers.IO) {
            // Save failures are discarded, and the caller is never told.
            runCatching { AiChatMessageStore.save(appCtx, sid, messages) }
        }
    }

    suspend fun reloadMessagesFromApi(): Boolean {
        // This check returns false before taking the lock if either the UI state or the controller
        // reports streaming.
        if (_uiState.value.streaming || streamCtrl.isStreaming()) {
            return false
        }
        // Concurrent callers wait their turn, so only one locked reload runs at a time.
        return reloadMutex.withLock { reloadMessagesFromApiLocked() }
    }
}
