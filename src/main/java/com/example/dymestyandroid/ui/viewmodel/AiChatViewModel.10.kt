/*
 * Handles a location_required event from the AI chat stream by recording the pending request,
 * marking the matching assistant message as waiting for location, then resolving permission and
 * position asynchronously. The pending fields and generation counter are shared state: each new
 * event overwrites the pending ids and bumps the generation, so an older resolution that finishes
 * later is dropped. Resolution either emits a permission-request effect for the UI or posts the
 * location snapshot for the pending request and assistant message.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = getApplication<Application>()

    private val _effects =
        MutableSharedFlow<AiChatEffect>()
    /**
     * Set only by handleAiChatLocationRequired; the auto-flow stops early while the request id or
     * assistant key is null.
     */
    private var pendingLocationRequestId: String? = null
    private var pendingLocationContextId: String? = null
    private var pendingLocationAssistantKey: String? = null
    /** 单调递增，用于丢弃过期的定位结果。 */
    private var locationFlowGeneration: Long = 0L
    private var locationRequiredPromptText: String? = null

    /**
     * 申请定位授权并获取定位；需要弹权限时发出 RequestLocationPermission，拿到定位后上报。
     */
    private suspend fun continueAiChatAutoLocationFlow(permissionJustResolved: Boolean?) {
        val requestId = pendingLocationRequestId ?: return
        val aiChatKey = pendingLocationAssistantKey ?: return
        // Captured before the suspending call so a result that arrives after a newer event can be
        // recognised as stale.
        val generation = locationFlowGeneration
        val r =
            AssistantLocationPermission.authorizeThenLocateIfNeeded(
                appCtx,
                permissionJustResolved,
                true,
            )
        // 等待期间又来了新的 location_required，结果已过期
        if (generation != locationFlowGeneration) return
        when (r) {
            is AssistantLocationPermission.ResolveResult.NeedsPermissionPrompt -> {
                // With the screen off no prompt is shown; re-entering with permissionJustResolved
                // = false treats it as a denial.
                if (!AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
                    Timber.tag("AiChatLocation").i("location auto-flow screen_off → DENIED immediate")
                    continueAiChatAutoLocationFlow(permissionJustResolved = false)
                    return
                }
                Timber.tag("AiChatLocation").i("location auto-flow → RequestLocationPermission")
                // With no replay or buffer, this emit waits for current collectors and is lost if
                // none are collecting.
                _effects.emit(AiChatEffect.RequestLocationPermission)
            }
            is AssistantLocationPermission.ResolveResult.Snapshot -> {
                val payload = r.payload
                postAiChatLocationUpdateAndMaybeResume(
                    payload,
                    requestId,
                    aiChatKey,
                    generation,
                )
            }
        }
    }

    private fun handleAiChatLocationRequired(ev: AiChatStreamEvent.LocationRequired, assistantKey: String) {
        val p = ev.payload
        val prompt = p.permissionPromptText?.trim().orEmpty()
        Timber.tag("AiChatLocation").i(
            "%s",
            "📍 location_required requestId=${p.locationRequestId} promptLen=${prompt.length}",
        )
        pendingLocationRequestId = p.locationRequestId
        // A missing or blank context id from the event falls back to the stored one.
        pendingLocationContextId = (
            p.locationContextId?.takeIf { it.isNotBlank() }
                ?: AssistantLocationContextStore.locationContextId(appCtx)
            )
        pendingLocationAssistantKey = assistantKey
        locationRequiredPromptText = prompt.ifBlank { null }
        // Bumping here invalidates any auto-flow still waiting on a previous event.
        locationFlowGeneration++
        flushStreamingTextDeltaImmediate()

        setState { st ->
            st.copy(
                uiMessages =
                    st.uiMessages.map { ui ->
                        if (ui.stableKey == assistantKey) {
                            // A blank prompt keeps the message's existing content, so only a
                            // non-blank prompt replaces it.
                            ui.copy(
                                content = prompt.ifBlank { ui.content },
                                pendingLocation = true,
                            )
                        } else {
                            ui
                        }
                    },
                isStreaming = true,
                awaitingLocation = true,
            )
        }
        // Runs in viewModelScope, so the flow is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            continueAiChatAutoLocationFlow(permissionJustResolved = null)
        }
    }

}
