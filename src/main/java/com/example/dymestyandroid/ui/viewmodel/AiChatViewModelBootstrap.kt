/*
 * Binds the chat screen to a recording business id, draws a locally cached session first, then
 * aligns with the server's active session and loads its messages. The id comes from the route
 * argument, then the prefs cache keyed by operation id, then the server. A cached id is rechecked
 * against the server, and a mismatch clears the state and redraws the local frame. After most
 * suspension points, isBootstrapStale aborts the run once a newer bootstrap has begun.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.AiChatPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 会话冷启动：解析路由 id、本地优先首帧、与服务端活跃会话对齐、再拉首屏消息与缓存。
 */
internal suspend fun AiChatViewModel.bootstrapSession(
    sessionIdArg: String,
    recordingServerIdArg: Long,
    bootGen: Int
) {
    val requestedSessionId = sessionIdArg.trim()
    var boot = recordingServerIdArg
    val opId = routeOperationIdArg
    var usedSnapshotFirst = false
    // The prefs lookup runs only when the route gave no positive id. A hit is flagged so it can be
    // re-verified later without delaying the first frame.
    if (boot <= 0L && opId.isNotBlank()) {
        AiChatPrefs.getBusinessIdForOperationId(appCtx, opId)
            ?.takeIf { it > 0L }
            ?.let {
                boot = it
                routeRecordingServerIdArg = it
                usedSnapshotFirst = true
            }
    }

    // There is still no id, so the server lookup blocks here. A null or non-positive result clears
    // the session, shows a snackbar and ends the bootstrap.
    if (boot <= 0L && opId.isNotBlank()) {
        setState { copy(isLoading = true) }
        val resolved = withContext(Dispatchers.IO) {
            repository.resolveBusinessIdFromOperationId(opId)
        }
        if (resolved != null && resolved > 0L) {
            boot = resolved
            routeRecordingServerIdArg = resolved
            AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, resolved)
        } else {
            setState {
                copy(
                    isLoading = false,
                    currentSessionId = ""
                )
            }
            emitSnackbar(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return
        }
    }

    // Any positive id is written back to the route argument and to prefs, so later opens with the
    // same operation id hit the cache.
    if (boot > 0L) {
        routeRecordingServerIdArg = boot
        if (opId.isNotBlank()) {
            AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, boot)
        }
    }

    // A blank result means no local session could be shown, so the spinner stays on.
    var localSession = applyLocalFirstFrame(requestedSessionId)
    if (localSession.isBlank()) {
        setState { copy(isLoading = true) }
    }

    // A cached business id was used first; confirm it against the server
    if (usedSnapshotFirst && opId.isNotBlank()) {
        val resolved = withContext(Dispatchers.IO) {
            repository.resolveBusinessIdFromOperationId(opId)
        }
        if (isBootstrapStale(bootGen)) return
        if (resolved != null && resolved > 0L) {
            AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, resolved)
            // For example, if the cache said 5 and the server says 7, the route switches to 7.
            // Messages and paging are cleared, and the local frame is redrawn for the new id.
            if (resolved != boot) {
                routeRecordingServerIdArg = resolved
                setState {
                    copy(
                        currentSessionId = "",
                        uiMessages = emptyList(),
                        futureAssistantUiMessages = emptyList(),
                        messagesPage = 0
                    )
                }
                localSession = applyLocalFirstFrame(requestedSessionId)
                if (localSession.isBlank()) {
                    setState { copy(isLoading = true) }
                }
            }
        }
    }

    if (isBootstrapStale(bootGen)) return

    // Without resourceBound the filter is null, so the session list is loaded unfiltered.
    val targetChatType = routeChatTypeArg.trim().ifBlank { "recording" }
    val filterType = targetChatType.takeIf { resourceBound }
    val aligned = loadSessionListOnly(filterType, false)
    if (isBootstrapStale(bootGen)) return
    val activeSession = reconcileActiveSessionAfterRemote(
        aligned,
        targetChatType = targetChatType,
        targetResourceId = recordingServerIdForApi
    )
    if (isBootstrapStale(bootGen)) return
    if (activeSession.isBlank()) {
        setState { copy(isLoading = false, currentSessionId = "") }
        // The snackbar appears only when there is no active session and no sessions at all.
        if (_uiState.value.sessionItems.isEmpty()) {
            emitSnackbar(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
        }
        return
    }

    val sessionChanged = activeSession != localSession
    if (sessionChanged) {
        showLocalSessionMessages(activeSession)
    } else {
        setState { copy(isLoading = false) }
    }
    if (isBootstrapStale(bootGen)) return

    val notes = reloadMessagesFromApi()
    if (isBootstrapStale(bootGen)) return
    // This falls back to locally stored messages only when the API reload returned false and
    // nothing is displayed.
    if (!notes && _uiState.value.uiMessages.isEmpty()) {
        val cached = loadMessagesFromLocal(activeSession)
        if (cached.isNotEmpty()) {
            setState { copy(uiMessages = cached) }
        }
    }
    persistLastOpenedSession()
    if (opId.isNotBlank() && recordingServerIdForApi != null) {
        AiChatPrefs.saveBusinessIdForOperationId(appCtx, opId, recordingServerIdForApi!!)
    }
}

/**
 * A run is stale once sessionGeneration has moved past its bootGen or a blank new session is
 * preferred.
 */
private fun AiChatViewModel.isBootstrapStale(bootGen: Int): Boolean =
    bootGen != sessionGeneration || preferBlankNewSession
