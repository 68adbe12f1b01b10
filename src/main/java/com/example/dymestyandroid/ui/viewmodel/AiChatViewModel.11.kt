/*
 * Handles the assistant chat's location step. When the server asks for the device's location, the
 * view model posts a location update and then either settles the assistant bubble or resumes the
 * streamed answer. Each flow carries a generation number, and any result whose number no longer
 * matches locationFlowGeneration is dropped. Stream snapshots are mapped onto one of two bubble
 * states: a waiting or idle state through applyAiChatLocationIdleBubble, or a terminal error
 * through failAiChatLocationBubble. Every edit replaces only the message whose stableKey equals
 * the assistant key and leaves the rest of uiMessages unchanged.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx: Application = application
    /**
     * Owns the resume stream that postAiChatLocationUpdateAndMaybeResume starts after a successful
     * update.
     */
    private val streamCtrl = AiChatStreamController()

    private val _uiState: MutableStateFlow<AiChatUiState>

    /**
     * Read when the IO call returns and inside the resume callbacks; a captured flowGen that
     * differs from this value means the work is stale and must not touch state.
     */
    private var locationFlowGeneration: Long = 0L

    /**
     * Used ahead of the id from AssistantLocationContextStore when building both the update and
     * the resume request.
     */
    private var pendingLocationContextId: String? = null
    /**
     * Last-resort text for an idle bubble whose own content and server text are both blank.
     */
    private var locationRequiredPromptText: String? = null

    /**
     * Sends the location snapshot for one chat request and, if the server's reason and turn status
     * allow it, resumes the answer stream into the bubble keyed by assistantKey. If forceDecline
     * is true, it is passed to withOptionalDecline along with the snapshot, which yields the
     * payload and the user decision that are sent.
     */
    private suspend fun postAiChatLocationUpdateAndMaybeResume(
        snapshot: DeviceLocationPayload,
        requestId: String,
        assistantKey: String,
        flowGen: Long,
        forceDecline: Boolean = false,
    ) {
        // Clears the bubble and marks it streaming before any network work, so an earlier answer
        // or prompt is not shown while the update is in flight.
        setState { st ->
            st.copy(
                uiMessages = st.uiMessages.map { m ->
                    if (m.stableKey == assistantKey) m.copy(content = "", isStreaming = true) else m
                },
                isStreaming = true,
                awaitingLocation = true,
            )
        }

        // A blank or whitespace-only session id cannot address the server, so the bubble fails at
        // once and nothing is sent.
        val sid = _uiState.value.activeSessionId.trim()
        if (sid.isEmpty()) {
            val errMsg = appCtx.getString(R.string.common_operation_failed)
            failAiChatLocationBubble(assistantKey, errMsg, source = "update_skipped_empty_session")
            return
        }

        val locationContextId = pendingLocationContextId ?: AssistantLocationContextStore.locationContextId(appCtx)
        val (updatePayload, locationDecision) = withOptionalDecline(snapshot, forceDecline)
        Timber.tag("AiChatLocation").i(
            "location resolve → update status=%s perm=%s revision=%s userDecision=%s",
            updatePayload.status,
            updatePayload.permission,
            updatePayload.revision,
            locationDecision,
        )
        // The call runs on the IO dispatcher and returns a Result; a thrown failure lands in
        // exceptionOrNull rather than escaping.
        val resultUpdate = withContext(Dispatchers.IO) {
            ApiProvider.Location.update(
                sessionId = sid,
                chatRequestId = requestId,
                locationContextId = locationContextId,
                payload = updatePayload,
                userDecision = locationDecision,
            )
        }
        // A newer location flow has started; drop this result.
        if (flowGen != locationFlowGeneration) return

        // Both values are kept because a failure message may use either the response or the
        // exception.
        val respUpdate = resultUpdate.getOrNull()
        val updateEx = resultUpdate.exceptionOrNull()
        if (updateEx != null) {
            Timber.tag("AiChatLocation").w(
                updateEx,
                "location update failed ex=%s detail=%s",
                updateEx.javaClass.simpleName,
                httpErrorDetailForDiagnostics(updateEx),
            )
        }

        // A missing response and a non-200 code take the same path; the text comes from the
        // payload status, the server message and the exception together.
        if (respUpdate == null || respUpdate.code != 200) {
            if (respUpdate != null) {
                Timber.tag("AiChatLocation").w(
                    "location update failed code=%s msg=%s data=%s",
                    respUpdate.code,
                    respUpdate.message,
                    respUpdate.data,
                )
            }
            failAiChatLocationBubble(
                assistantKey,
                resolveLocationUpdateFailureMessage(
                    appCtx,
                    updatePayload.status,
                    respUpdate?.message,
                    updateEx,
                ),
                source = "update_failed",
            )
            return
        }

        val reason = respUpdate.data?.reason
        val turnStatusFromUpdate = respUpdate.data?.turnStatus
        Timber.tag("AiChatLocation").i(
            "location update ok reason=%s turnStatus=%s",
            reason,
            turnStatusFromUpdate,
        )
        // When no resume is needed, the top-level message wins over data.message, and blank
        // strings count as absent, so the idle bubble may fall back to its content or the prompt.
        if (!shouldResumeAfterLocationUpdate(reason, turnStatusFromUpdate)) {
            applyAiChatLocationIdleBubble(
                assistantKey,
                respUpdate.message?.takeIf { it.isNotBlank() } ?: respUpdate.data?.message?.takeIf { it.isNotBlank() },
            )
            return
        }

        // Captured so the stream callbacks call back into this instance.
        val vm = this
        // Events from the resume stream go through the shared handler with isPrimary = false and
        // the same flowGen, so a newer flow silences them too.
        streamCtrl.startLocationResume(
            scope = viewModelScope,
            service = ApiProvider.service,
            request = LocationResumeReq(
                sessionId = sid,
                chatRequestId = requestId,
                locationContextId = locationContextId,
            ),
            onEvent = { ev -> vm.handleAiChatStreamEvent(ev, assistantKey, flowGen, isPrimary = false) },
            onError = { e ->
                Timber.tag("AiChatLocation").e(e, "location resume failed: ${e.message}")
                if (flowGen == locationFlowGeneration) {
                    // If the error carries no usable message, the generic network error string is
                    // shown instead.
                    failAiChatLocationBubble(
                        assistantKey,
                        e.message?.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.error_network_error),
                        source = "resume_error",
                    )
                }
            },
            onComplete = {
                if (flowGen == locationFlowGeneration) {
                    // Recovery is launched only if no snapshot left the chat waiting; after
                    // WAITING_LOCATION or PROCESSING, awaitingLocation stays true and no recovery
                    // runs.
                    if (!_uiState.value.awaitingLocation) {
                        viewModelScope.launch { vm.locationIdleRecovery() }
                    }
                }
            },
        )
    }

    /**
     * Normalises turnStatus before matching, so " completed " becomes "COMPLETED". A status
     * outside the five listed cases changes nothing.
     */
    private fun handleAiChatLocationSnapshot(ev: AiChatStreamEvent.LocationSnapshot, assistantKey: String) {
        val snapshot = ev.payload
        val turn = snapshot.turnStatus.trim().uppercase()
        Timber.tag("AiChatLocation").i(
            "location_snapshot turnStatus=%s key=%s answerLen=%s",
            turn, assistantKey, snapshot.answerContent?.length ?: 0,
        )
        when (turn) {
            "WAITING_LOCATION" -> {
                // Answer content is preferred over errorMessage; if both are blank, the idle
                // bubble keeps its content or falls back to the prompt.
                applyAiChatLocationIdleBubble(
                    assistantKey = assistantKey,
                    serverText = snapshot.answerContent?.takeIf { it.isNotBlank() }
                        ?: snapshot.errorMessage?.takeIf { it.isNotBlank() },
                )
            }
            "COMPLETED" -> {
                // The answer is trimmed, so an all-whitespace answer becomes empty and is then
                // passed on as null.
                val text = snapshot.answerContent?.trim().orEmpty()
                Timber.tag("AiChatLocation").i(
                    "location_snapshot COMPLETED key=%s answerLen=%s preview=%s",
                    assistantKey,
                    text.length,
                    text.take(80),
                )
                // This is the only snapshot path that ends the wait without an error, so
                // awaitingLocation is turned off here and the pending state is cleared.
                applyAiChatLocationIdleBubble(
                    assistantKey = assistantKey,
                    serverText = text.takeIf { it.isNotBlank() },
                    awaitingLocation = false,
                )
                clearPendingLocationState()
            }
            "CANCELLED" -> {
                // The source becomes "snapshot_cancelled", which tells the log line apart from the
                // FAILED branch.
                failAiChatLocationBubble(
                    assistantKey,
                    snapshot.errorMessage?.takeIf { it.isNotBlank() }
                        ?: appCtx.getString(R.string.common_operation_failed),
                    source = "snapshot_${turn.lowercase()}",
                )
            }
            "FAILED" -> {
                failAiChatLocationBubble(
                    assistantKey,
                    snapshot.errorMessage?.takeIf { it.isNotBlank() }
                        ?: appCtx.getString(R.string.common_operation_failed),
                    source = "snapshot_${turn.lowercase()}",
                )
            }
            "PROCESSING" -> {
                // Same reset as at the start of an update: the server is still working, so the
                // bubble goes back to an empty, streaming state.
                setState { st ->
                    st.copy(
                        uiMessages = st.uiMessages.map { m ->
                            if (m.stableKey == assistantKey) m.copy(content = "", isStreaming = true) else m
                        },
                        isStreaming = true,
                        awaitingLocation = true,
                    )
                }
            }
        }
    }

    /**
     * Settles the assistant bubble without marking it as an error. Text is chosen in this order:
     * non-blank server text, then existing content, then the location prompt, and otherwise an
     * empty bubble that keeps streaming.
     */
    private fun applyAiChatLocationIdleBubble(
        assistantKey: String,
        serverText: String? = null,
        awaitingLocation: Boolean = true,
    ) {
        val promptLocationText = locationRequiredPromptText?.takeIf { it.isNotBlank() }
        val abstractAnswerText = serverText?.takeIf { it.isNotBlank() }
        setState { st ->
            val next = st.uiMessages.map { m ->
                if (m.stableKey != assistantKey) return@map m
                // Example: with blank server text, a bubble holding "Hi" keeps "Hi" and stops
                // streaming. An empty bubble takes the prompt if one is set, and with no prompt it
                // stays empty and streaming.
                when {
                    abstractAnswerText != null -> m.copy(content = abstractAnswerText, isStreaming = false)
                    m.content.isNotBlank() -> m.copy(isStreaming = false)
                    promptLocationText != null -> m.copy(content = promptLocationText, isStreaming = false)
                    else -> m.copy(content = "", isStreaming = true)
                }
            }
            // The chat stays in streaming state only while the assistant bubble is still streaming.
            val stillStreaming = next.any { it.stableKey == assistantKey && it.isStreaming }
            st.copy(
                uiMessages = next,
                isStreaming = stillStreaming,
                awaitingLocation = awaitingLocation,
            )
        }
    }

    /**
     * Terminal failure for a location flow: it writes message into the bubble and turns off both
     * streaming and awaitingLocation. The source value only appears in the log.
     */
    private fun failAiChatLocationBubble(
        assistantKey: String,
        message: String,
        source: String = "unknown",
    ) {
        Timber.tag("AiChatLocation").w(
            "failLocationBubble source=%s key=%s msgPreview=%s",
            source,
            assistantKey,
            message.take(80),
        )
        // Pending location state is cleared on every failure path, before the bubble is rewritten.
        clearPendingLocationState()
        setState { st ->
            st.copy(
                isStreaming = false,
                awaitingLocation = false,
                uiMessages = st.uiMessages.map { m ->
                    if (m.stableKey != assistantKey) return@map m
                    // The error text replaces whatever partial answer the bubble held.
                    m.copy(
                        content = message,
                        isStreaming = false,
                    )
                },
            )
        }
    }

}
