/*
 * Restores an AI chat session when the screen opens. It first resolves a recording server id from
 * the argument, from the saved mapping for the operation id, or from a server lookup. It then
 * shows any local first frame, loads the remote session list and picks the active session. Finally
 * it reloads that session's messages from the API, falling back to local ones. After each
 * suspending step a generation check abandons this run if a newer bootstrap started or a blank new
 * session is wanted. The id found along the way is saved to prefs under the operation id.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.AiChatPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads session list, resolves active session id, refreshes messages, persists resume context. */
internal suspend fun AiChatViewModel.bootstrapSession(
    sessionIdArg: String,
    recordingServerIdArg: Long,
    bootGen: Int,
) {
    var sessionId = sessionIdArg.trim()
    var recordingIdState = recordingServerIdArg
    val opId = routeOperationIdArg

    var resolvedFromOperation = false
    // The saved mapping is tried first so the chat can open without a network wait; it is checked
    // again against the server further down.
    if (recordingIdState <= 0L && opId.isNotBlank()) {
        val persisted = AiChatPrefs.getBusinessIdForOperationId(appCtx, opId)
        if (persisted != null && persisted > 0L) {
            recordingIdState = persisted
            routeRecordingServerIdArg = persisted
            resolvedFromOperation = true
        }
    }

    if (recordingIdState <= 0L && opId.isNotBlank()) {
        setState { it.copy(sessionBootstrapLoading = true) }
        val rid = withContext(Dispatchers.IO) {
            repository.resolveBusinessIdFromOperationId(opId)
        }
        if (isBootstrapStale(bootGen)) return
        if (rid != null && rid > 0L) {
            recordingIdState = rid
            routeRecordingServerIdArg = rid
            AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, rid)
        } else {
            // With no recording id there is nothing to open, so the session is cleared and
            // bootstrap stops.
            setState { it.copy(activeSessionId = "", sessionBootstrapLoading = false) }
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return
        }
    }
    if (recordingIdState > 0L) {
        routeRecordingServerIdArg = recordingIdState
        if (opId.isNotBlank()) {
            AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, recordingIdState)
        }
    }
    // A blank result means no local session was painted, so the loading flag stays on until remote
    // data arrives.
    var firstFrameId = applyLocalFirstFrame(sessionId)
    if (firstFrameId.isBlank()) {
        setState { it.copy(sessionBootstrapLoading = true) }
    }

    // An id taken from prefs is re-resolved against the server. If the server now returns a
    // different id, the session list and messages are cleared and the first frame is redone for
    // the new id.
    if (resolvedFromOperation && opId.isNotBlank()) {
        val refreshed = withContext(Dispatchers.IO) {
            repository.resolveBusinessIdFromOperationId(opId)
        }
        if (isBootstrapStale(bootGen)) return
        if (refreshed != null && refreshed > 0L) {
            AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, refreshed)
            if (refreshed != recordingIdState) {
                recordingIdState = refreshed
                routeRecordingServerIdArg = refreshed
                setState {
                    it.copy(
                        activeSessionId = "",
                        uiMessages = emptyList(),
                        sessionItems = emptyList(),
                    )
                }
                firstFrameId = applyLocalFirstFrame(sessionId)
                if (firstFrameId.isBlank()) {
                    setState { it.copy(sessionBootstrapLoading = true) }
                }
            }
        }
    }

    if (isBootstrapStale(bootGen)) return

    val chatType = routeChatTypeArg.trim().ifBlank { "recording" }
    // The chat type is passed to the session list load only when resourceBound is set; otherwise
    // null is passed.
    val remoteBusinessId = if (resourceBound) chatType else null
    val remoteSessions = loadSessionListOnly(remoteBusinessId, false)
    if (isBootstrapStale(bootGen)) return

    val apiRecordingId = getRecordingServerIdForApi()
    val activeId = reconcileActiveSessionAfterRemote(
        remoteSessions,
        chatType,
        apiRecordingId,
    )
    if (isBootstrapStale(bootGen)) return

    if (activeId.isBlank()) {
        setState { it.copy(activeSessionId = "", sessionBootstrapLoading = false) }
        if (_uiState.value.sessionItems.isEmpty()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
        }
        return
    }

    // If the first frame already showed the chosen session, only the loading flag is turned off;
    // otherwise the chosen session's local messages are shown.
    val needApplySession = activeId != firstFrameId
    if (needApplySession) {
        showLocalSessionMessages(activeId)
    } else {
        setState { it.copy(sessionBootstrapLoading = false) }
    }
    if (isBootstrapStale(bootGen)) return

    val apiMessagesLoaded = reloadMessagesFromApi()
    if (isBootstrapStale(bootGen)) return
    // When the API load fails, messages already on screen are kept; only when none are shown does
    // it fall back to the local store for the active id.
    if (!apiMessagesLoaded && _uiState.value.uiMessages.isNotEmpty()) {
        // keep local messages
    } else if (!apiMessagesLoaded) {
        val localMsgs = loadMessagesFromLocal(activeId)
        if (localMsgs.isNotEmpty()) {
            setState { it.copy(uiMessages = localMsgs) }
        }
    }
    persistLastOpenedSession()

    // The id that API calls will use is saved under the operation id for the next open.
    if (opId.isNotBlank() && getRecordingServerIdForApi() != null) {
        AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, getRecordingServerIdForApi()!!)
    }
}

/**
 * A run is stale once sessionGeneration no longer equals its bootGen or a blank new session has
 * been requested.
 */
private fun AiChatViewModel.isBootstrapStale(bootGen: Int): Boolean =
    bootGen != sessionGeneration || preferBlankNewSession
