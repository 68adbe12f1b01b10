/*
 * Drives the location-gated step of an assistant chat turn. It posts the device location for a
 * paused turn, then either keeps the bubble waiting or starts a resume stream whose snapshots
 * settle the bubble. Each bubble is found by stableKey and rewritten through _uiState.update,
 * which replaces the whole messages list every time. Two counters, locationFlowGeneration and
 * streamGeneration, let late network results and stream callbacks see that they are stale and do
 * nothing. Every settled path ends in applyLocationIdleBubble or failLocationBubble, and
 * completion and failure both call clearPendingLocationState.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.httpErrorDetailForDiagnostics
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationResumeReq
import com.example.dymestyandroid.assistant.location.resolveLocationUpdateFailureMessage
import com.example.dymestyandroid.assistant.location.shouldResumeAfterLocationUpdate
import com.example.dymestyandroid.assistant.location.withOptionalDecline
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * streamCtrl defaults to a controller built from the application and can be replaced by passing
 * another one.
 */
class AssistantChatViewModel(
    application: Application,
    private val streamCtrl: AiChatStreamController = AiChatStreamController(application)
) : AndroidViewModel(application) {

    /**
     * When set, this is the context id sent with updates and resumes; when null, the id from
     * AssistantLocationContextStore is used.
     */
    private var pendingLocationContextId: String? = null
    /**
     * Shown in a waiting bubble only when there is no server text and the bubble is empty.
     */
    private var locationRequiredPromptText: String? = null
    /**
     * Compared with the flowGen a flow was started with; when they differ, that flow's results are
     * dropped without touching the UI.
     */
    private var locationFlowGeneration: Long = 0
    /**
     * Increased on each resume stream start so that onFinished only acts for the newest stream.
     */
    private var streamGeneration: Long = 0

    internal val appCtx: Context = application
    private val _uiState = MutableStateFlow(AssistantChatUiState())

    private suspend fun postLocationUpdateAndMaybeResume(
        snapshot: DeviceLocationPayload,
        requestId: String,
        assistantKey: String,
        flowGen: Long,
        forceDecline: Boolean = false
    ) {
        // Before the network call, the bubble becomes an empty streaming placeholder and
        // awaitingLocation is set, so the UI shows loading at once.
        interruptLocationPromptTtsIfNeeded()
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { if (it.stableKey == assistantKey) it.copy(content = "", isStreaming = true) else it },
                isStreaming = true,
                awaitingLocation = true
            )
        }
        val sessionId = _uiState.value.sessionId.trim()
        // A blank session id cannot be posted, so the bubble fails right away.
        if (sessionId.isEmpty()) {
            Timber.tag("AssistantChatVM").w("location resolve → update skipped empty session")
            failLocationBubble(assistantKey, appCtx.getString(R.string.common_operation_failed), "update_skipped_empty_session")
            return
        }
        val contextId = pendingLocationContextId ?: AssistantLocationContextStore.locationContextId(appCtx)
        val (payload, userDecision) = withOptionalDecline(snapshot, forceDecline)
        Timber.tag("AssistantChatVM").i("location resolve → update status=${payload.status} perm=${payload.permission} revision=${payload.revision} userDecision=$userDecision")
        // The update runs on the IO dispatcher and returns a Result, so an exception arrives as
        // err and is not thrown.
        val result = withContext(Dispatchers.IO) {
            postLocationUpdate(
                sessionId = sessionId,
                sourceRequestId = requestId,
                locationContextId = contextId,
                snapshot = payload,
                userDecision = userDecision
            )
        }
        // A newer location flow has started, so this result is dropped and the bubble keeps
        // whatever that flow set.
        if (flowGen != locationFlowGeneration) return

        val resp = result.getOrNull()
        val err = result.exceptionOrNull()
        if (err != null) {
            Timber.tag("AssistantChatVM").w(
                err,
                "location update failed ex=${err.javaClass.simpleName} detail=${httpErrorDetailForDiagnostics(err)}"
            )
        }
        // Only a response with code 200 counts as success; a non-200 response, a null response or
        // an exception goes to failLocationBubble.
        if (resp != null && resp.code == 200) {
            val data = resp.data
            val reason = data?.reason
            val turnStatus = data?.turnStatus
            Timber.tag("AssistantChatVM").i("location update ok reason=$reason turnStatus=$turnStatus")
            if (!shouldResumeAfterLocationUpdate(reason, turnStatus)) {
                // 更新已写入，保持等待定位状态，此处不发起 resume。
                Timber.tag("AssistantChatVM").i("location auto-flow wait (no resume) reason=$reason turn=$turnStatus")
                // The top-level message wins over data.message; if both are blank, null is passed
                // and the bubble falls back to its content or the prompt.
                val msg = resp.message?.takeIf { it.isNotBlank() } ?: data?.message?.takeIf { it.isNotBlank() }
                applyLocationIdleBubble(assistantKey, msg, persistAwaitingLocation = true)
                return
            }
            startLocationResumeStream(sessionId, requestId, contextId, assistantKey, flowGen)
            return
        }
        if (resp != null) {
            Timber.tag("AssistantChatVM").w("location update failed code=${resp.code} msg=${resp.message} data=${resp.data}")
        }
        // The failure text is chosen from the payload status, the server message and the
        // exception.
        failLocationBubble(
            assistantKey,
            resolveLocationUpdateFailureMessage(appCtx, payload.status, resp?.message, err),
            "update_failed"
        )
    }

    private fun startLocationResumeStream(
        sessionId: String,
        requestId: String,
        contextId: String,
        assistantKey: String,
        flowGen: Long
    ) {
        Timber.tag("AssistantChatVM").i("location resume start requestId=$requestId")
        // g is captured so that onFinished can tell whether a newer stream has replaced this one.
        val g = ++streamGeneration
        // The TTS buffer is reset and a new TTS turn begins before streaming, so speech follows
        // the resumed answer only.
        resetStreamTtsBuffer(assistantKey)
        getAutoStreamTtsClient().beginTurn()
        maybePreconnectAutoTts()
        val api = ApiProvider.service
        // onFinished launches locationResumeLaunchBody only if this is still the newest stream,
        // the flow is unchanged and no snapshot has put the bubble back into waiting.
        streamCtrl.startLocationResume(
            viewModelScope = viewModelScope,
            api = api,
            body = LocationResumeReq(
                sessionId = sessionId,
                sourceRequestId = requestId,
                locationContextId = contextId
            ),
            callbacks = locationResumeStreamBody(flowGen, this, assistantKey),
            onFailure = { t ->
                Timber.tag("AssistantChatVM").e("location resume failed: ${t.message}", t)
                if (flowGen == locationFlowGeneration) {
                    // onFailure checks only the flow generation, not the stream generation.
                    failLocationBubble(
                        assistantKey,
                        t.message?.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.error_network_error),
                        "resume_error"
                    )
                }
            },
            onFinished = {
                if (streamGeneration != g) return@startLocationResume
                if (flowGen != locationFlowGeneration) return@startLocationResume
                if (_uiState.value.awaitingLocation) return@startLocationResume
                viewModelScope.launch { locationResumeLaunchBody(this@AssistantChatViewModel, g) }
            }
        )
    }

    private fun handleLocationSnapshot(ev: AiChatStreamEvent.LocationSnapshot, assistantKey: String) {
        val snap = ev.payload
        // The status is trimmed and upper-cased, so " completed " matches "COMPLETED".
        val status = snap.turnStatus.trim().uppercase(Locale.ROOT)
        Timber.tag("AssistantChatVM").i(
            "location_snapshot turnStatus=$status answerLen=${snap.answerContent?.length ?: 0} key=$assistantKey"
        )
        when (status) {
            "WAITING_LOCATION" -> {
                // Non-blank answer text wins over errorMessage, and the return skips the second
                // call.
                snap.answerContent?.takeIf { it.isNotBlank() }?.let { text ->
                    applyLocationIdleBubble(assistantKey, text, persistAwaitingLocation = true)
                    return
                }
                applyLocationIdleBubble(
                    assistantKey,
                    snap.errorMessage?.takeIf { it.isNotBlank() },
                    persistAwaitingLocation = true
                )
            }
            "PROCESSING" -> {
                // PROCESSING clears the bubble back to a streaming placeholder while the server
                // still works.
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.map { if (it.stableKey == assistantKey) it.copy(content = "", isStreaming = true) else it },
                        isStreaming = true,
                        awaitingLocation = true
                    )
                }
            }
            "COMPLETED" -> {
                // A null answer becomes an empty string; only the first 80 characters go to the
                // log.
                val content = snap.answerContent?.trim().orEmpty()
                val preview = content.take(80)
                Timber.tag("AssistantChatVM").i(
                    "location_snapshot COMPLETED key=$assistantKey answerLen=${content.length} preview=$preview"
                )
                // awaitingLocation is set to false here, and the pending state is cleared after
                // the bubble is settled.
                applyLocationIdleBubble(assistantKey, content.takeIf { it.isNotBlank() }, persistAwaitingLocation = false)
                clearPendingLocationState()
                if (content.isNotBlank()) {
                    interruptLocationPromptTtsIfNeeded()
                    // The bubble is read back after the update, so the text that is spoken is the
                    // content just written.
                    _uiState.value.messages.findLast { it.stableKey == assistantKey }?.let { speakAssistantBubble(it) }
                }
            }
            "FAILED", "CANCELLED" -> {
                val msg = snap.errorMessage?.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.common_operation_failed)
                // The source tag comes from the status, for example "snapshot_failed" or
                // "snapshot_cancelled".
                failLocationBubble(assistantKey, msg, "snapshot_${status.lowercase(Locale.ROOT)}")
            }
            else -> {
                // An unknown status leaves the UI state unchanged.
                Timber.tag("AssistantChatVM").w("location_snapshot unknown turnStatus=$status")
            }
        }
    }

    /**
     * The bubble's text is chosen in this order: server text, then existing content, then the
     * prompt. With none of these, it stays an empty loading bubble.
     */
    private fun applyLocationIdleBubble(
        assistantKey: String,
        serverText: String? = null,
        persistAwaitingLocation: Boolean = true
    ) {
        val prompt = locationRequiredPromptText?.takeIf { it.isNotBlank() }
        val text = serverText?.takeIf { it.isNotBlank() }
        _uiState.update { state ->
            val updated = state.messages.map {
                if (it.stableKey == assistantKey) {
                    when {
                        text != null -> it.copy(content = text, isStreaming = false)
                        // Content already streamed into the bubble is kept, and only the spinner
                        // stops.
                        it.content.isNotBlank() -> it.copy(isStreaming = false)
                        prompt != null -> it.copy(content = prompt, isStreaming = false)
                        // 没有可显示的文本时保持加载状态
                        else -> it.copy(content = "", isStreaming = true)
                    }
                } else it
            }
            // The overall isStreaming follows only the target bubble. For example, with no text,
            // empty content and no prompt, the bubble stays streaming, so isStreaming is true.
            state.copy(
                messages = updated,
                isStreaming = updated.any { m -> m.stableKey == assistantKey && m.isStreaming },
                awaitingLocation = persistAwaitingLocation
            )
        }
    }

    /**
     * Replaces the bubble with msg and ends both streaming and awaiting, whatever state the flow
     * was in.
     */
    private fun failLocationBubble(assistantKey: String, msg: String, source: String = "unknown") {
        Timber.tag("AssistantChatVM").w(
            "failLocationBubble source=$source key=$assistantKey msgPreview=${msg.take(80)}"
        )
        // Any spoken location prompt is cut off and the pending location state is cleared before
        // the error is shown.
        interruptLocationPromptTtsIfNeeded()
        clearPendingLocationState()
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map {
                    if (it.stableKey == assistantKey) it.copy(content = msg, isStreaming = false) else it
                },
                isStreaming = false,
                awaitingLocation = false
            )
        }
    }

}
