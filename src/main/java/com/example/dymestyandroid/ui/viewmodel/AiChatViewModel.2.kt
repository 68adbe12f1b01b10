/*
 * Drives an AI chat screen, keeping all screen data in a StateFlow of AiChatUiState that each step
 * updates through setState copies. A send trims the text, syncs the active session, shows the user
 * bubble and an empty streaming assistant bubble, then starts a stream request carrying the
 * session, chat type, recording id and location context. Pending location fields hold one location
 * request's state until they are cleared together. Session choice goes by last-message time, which
 * is parsed from several timestamp formats. Stored messages for a session can also be shown
 * without a network round trip.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.RestartStreamChatReq
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.ui.ChatBubbleUi
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    internal val appCtx = application
    internal val _uiState = MutableStateFlow(AiChatUiState())
    internal var preferBlankNewSession: Boolean = false
    /**
     * Reset to false at the start of every normal send, so a later stream is not treated as a
     * regenerate.
     */
    private var activeStreamIsRegenerate: Boolean = false
    /**
     * This and the next three fields are only cleared together, in clearPendingLocationState.
     */
    private var pendingLocationRequestId: String? = null
    private var pendingLocationContextId: String? = null
    private var pendingLocationAssistantKey: String? = null
    private var locationRequiredPromptText: String? = null

    private companion object

    /**
     * Blank input does nothing; on any early exit after sending is set, sending is set back to
     * false so the UI can send again.
     */
    private suspend fun performStreamSend(trimmed: String, branchFromMessageId: Long?) {
        if (trimmed.isEmpty()) return
        activeStreamIsRegenerate = false
        setState { it.copy(sending = true) }
        // Captured before the sync because the sync may change or clear the active session.
        var sid = _uiState.value.activeSessionId.trim()
        if (!syncSessionBeforeStream(false)) {
            setState { it.copy(sending = false) }
            return
        }
        val cur = _uiState.value.activeSessionId.trim()
        // Keep the session id from before the sync when a blank new session is preferred
        // and the sync switched sessions, or when the sync left no active session.
        if (sid.isNotEmpty() && preferBlankNewSession && cur != sid) {
            setState { it.copy(activeSessionId = sid) }
        } else if (sid.isNotEmpty() && cur.isEmpty()) {
            setState { it.copy(activeSessionId = sid) }
        } else {
            sid = cur
        }
        // No usable session after the sync: the send is dropped and a toast is shown.
        if (sid.isEmpty()) {
            setState { it.copy(sending = false) }
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return
        }
        // The u_ and a_ prefixes keep the two bubble keys apart; launchNormalStream receives both
        // keys to find these bubbles again.
        val userKey = "u_${System.nanoTime()}"
        val assistantKey = "a_${System.nanoTime()}"
        // Old assistant suggestions are cleared, and both bubbles are added before the request
        // starts so the placeholder reply shows at once.
        beginAssistantStreamUi(
            assistantKey = assistantKey,
            messages = clearAssistantSuggestions(_uiState.value.uiMessages) + listOf(
                ChatBubbleUi(stableKey = userKey, role = "user", text = trimmed, null),
                ChatBubbleUi(stableKey = assistantKey, role = "assistant", text = "", null, streaming = true),
            ),
            streaming = true,
        )
        trackReplyStart(requestKind = "send")
        val body = StreamChatReq(
            sessionId = sid,
            message = trimmed,
            chatType = getChatTypeForApi(),
            recordingId = getRecordingServerIdForApi(),
            branchFromMessageId = branchFromMessageId,
        )
        // The location context id is read from the store at send time, not when the view model was
        // created.
        launchNormalStream(withLocationDeclaration(body), assistantKey, userKey)
    }

    /**
     * Both overloads set the same two fields, so send and restart requests declare location
     * support the same way.
     */
    private fun withLocationDeclaration(body: StreamChatReq): StreamChatReq {
        return body.copy(
            clientCapabilities = 1,
            locationContextId = AssistantLocationContextStore.locationContextId(appCtx),
        )
    }

    private fun withLocationDeclaration(body: RestartStreamChatReq): RestartStreamChatReq {
        return body.copy(
            clientCapabilities = 1,
            locationContextId = AssistantLocationContextStore.locationContextId(appCtx),
        )
    }

    /**
     * The flow continues in viewModelScope, so it is cancelled when the view model is cleared.
     */
    fun onLocationPermissionResult(granted: Boolean) {
        Timber.tag("AiChatLocation").i("location auto-flow permission result granted=$granted")
        viewModelScope.launch {
            continueAiChatAutoLocationFlow(permissionJustResolved = granted)
        }
    }

    private fun clearPendingLocationState() {
        pendingLocationRequestId = null
        pendingLocationContextId = null
        pendingLocationAssistantKey = null
        locationRequiredPromptText = null
    }

    /**
     * A null or blank filter becomes "*" and a null id becomes -1, so (" ", null) gives "*#-1" and
     * ("x", 42) gives "x#42".
     */
    internal fun sessionScopeKey(chatTypeFilter: String?, businessId: Long?): String {
        val ct = chatTypeFilter?.trim()?.ifBlank { "*" } ?: "*"
        val bid = businessId ?: -1L
        return "$ct#$bid"
    }

    private fun pickPreferredSession(items: List<SessionList>): SessionList? {
        if (items.isEmpty()) return null
        // Unparsable times map to Long.MIN_VALUE and lose to any parsed one; maxBy keeps the first
        // item on ties.
        return items.maxBy { sessionLastMessageAtEpochMs(it.lastMessageAt) }
    }

    /**
     * 依次按 ISO Offset / Instant / 本地日期时间解析 [raw]，最后退回数字解析
     * （小于 1e12 视为秒）；均失败时返回 [Long.MIN_VALUE]。
     */
    private fun sessionLastMessageAtEpochMs(raw: String): Long {
        val t = raw.trim()
        if (t.isEmpty()) return Long.MIN_VALUE
        val zone = ZoneId.systemDefault()
        // A return inside an inline runCatching leaves the whole function on success; a parse
        // exception is caught and the next format is tried.
        runCatching {
            return OffsetDateTime.parse(t).toInstant().toEpochMilli()
        }
        runCatching {
            return Instant.parse(t).toEpochMilli()
        }
        runCatching {
            return LocalDateTime.parse(t, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(zone).toInstant().toEpochMilli()
        }
        runCatching {
            // A space-separated date-time gets its first space turned into T, and take(19) cuts to
            // date plus seconds, dropping fractions or a zone suffix.
            val normalized = if (t.contains(' ') && !t.contains('T')) {
                t.replaceFirst(' ', 'T')
            } else {
                t
            }
            val cut = normalized.take(19)
            return LocalDateTime.parse(cut).atZone(zone).toInstant().toEpochMilli()
        }
        // Values below 1e12 are taken as seconds: 1_000_000_000 becomes 1_000_000_000_000 ms.
        t.toLongOrNull()?.let { n ->
            return if (n < 1_000_000_000_000L) n * 1000 else n
        }
        return Long.MIN_VALUE
    }

    internal suspend fun showLocalSessionMessages(sessionId: String) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        val msgs = loadMessagesFromLocal(sid)
        // The chat type comes from the matching session item when it is non-blank; otherwise the
        // current effectiveChatType is kept.
        val aiSessionType = _uiState.value.sessionItems.firstOrNull { it.sessionId == sid }?.chatType
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        setState {
            it.copy(
                activeSessionId = sid,
                effectiveChatType = aiSessionType ?: it.effectiveChatType,
                uiMessages = msgs,
                false,
            )
        }
    }

}
