/*
 * Turns a location-required event from the chat stream into UI state, optional spoken audio and an
 * automatic permission-then-locate pass. handleLocationRequired stores the pending request id,
 * context id and assistant key in fields, puts the prompt into the matching assistant bubble, may
 * speak it, and then launches beginAutoLocationFlow. continueAutoLocationFlow reads those stored
 * fields back, so it does nothing unless a location-required event has been handled first.
 * locationFlowGeneration is shared by all of these steps and lets a slow resolution see that a
 * newer request has replaced it.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.utils.AutoStreamTtsPlayback
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Assistant chat ViewModel. Among other things it handles the location-required flow:
 * prompting for location, speaking the prompt and resuming the automatic location lookup.
 */
class AssistantChatViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Holds the language used for the last stream TTS. speakLocationPromptTts tries it first and
     * then overwrites it with whatever language it picked.
     */
    private var streamTtsLang: String? = null

    internal val appCtx: Context = application

    private val _uiState = MutableStateFlow(AssistantChatUiState())
    private val _effects = MutableSharedFlow<AssistantChatEffect>()

    // 各 overlay（/Ai/chat 路线独立变量）---
    private var locationRequiredPromptText: String? = null
    /**
     * Set to true just before the prompt audio starts. It goes back to false when speakFullText
     * returns or when interruptLocationPromptTtsIfNeeded runs.
     */
    private var locationPromptTtsActive = false
    private var pendingLocationRequestId: String? = null
    private var pendingLocationContextId: String? = null
    private var pendingLocationAssistantKey: String? = null

    /**
     * Raised once for every location-required event. Each async pass captures the value at its
     * start and compares it afterwards. For example, if a pass starts at 3 and a second event
     * raises the counter to 4, the first pass drops its result.
     */
    internal var locationFlowGeneration: Long = 0


    // --- TTS state ---
    private var streamTtsAssistantKey: String? = null
    private var ttsPreparingAssistantKey: String? = null
    private var ttsPlayingAssistantKey: String? = null

    /* ---------------- location /Ai/chat ---------------- */

    private fun handleLocationRequired(
        ev: AiChatStreamEvent.LocationRequired,
        assistantKey: String,
    ) {
        val p = ev.payload
        val prompt = p.permissionPromptText?.trim().orEmpty()
        Timber.tag("AssistantChatVM").i(
            "📍 location_required requestId=${p.locationRequestId} promptLen=${prompt.length} key=$assistantKey",
        )
        pendingLocationRequestId = p.locationRequestId
        // A blank or missing context id in the payload falls back to the id kept by
        // AssistantLocationContextStore, so this field ends up holding whatever that store
        // returns.
        pendingLocationContextId = p.locationContextId?.takeIf { it.isNotBlank() }
            ?: AssistantLocationContextStore.locationContextId(appCtx)
        pendingLocationAssistantKey = assistantKey
        locationRequiredPromptText = prompt.takeIf { it.isNotBlank() }
        locationFlowGeneration++

        // ✅ 把这次 LLM 输出的 prompt 写进 tail assistant（Responding 气泡要有文字显示）
        _uiState.update { st ->
            val list = st.messages.toMutableList()
            // Searches from the end, so if two bubbles share the key, the newest one is updated.
            val idx = list.indexOfLast { it.stableKey == assistantKey }
            if (idx >= 0) {
                // A blank prompt keeps the bubble's existing text, but the bubble is still marked
                // as streaming.
                list[idx] = list[idx].copy(
                    content = if (prompt.isBlank()) list[idx].content else prompt,
                    isStreaming = true,
                )
            } else {
                list.add(
                    ChatBubbleUi(
                        stableKey = assistantKey,
                        role = "assistant",
                        content = prompt,
                        isStreaming = true,
                    ),
                )
            }
            // Both flags are raised together in one update, so observers never see the bubble
            // change without the location prompt state changing with it.
            st.copy(
                messages = list,
                awaitingLocation = true,
                showLocationPrompt = true,
            )
        }

        // TTS 读 prompt
        if (!AssistantLocationPermission.isAuthorizedForWhenInUse(appCtx) && prompt.isNotBlank()) {
            speakLocationPromptTts(prompt, assistantKey)
        } else {
            Timber.tag("AssistantChatVM").i("location prompt TTS skip (already authorized or blank)")
        }

        // Runs on a coroutine after the state update and TTS start, so the UI already shows the
        // prompt when resolution begins.
        viewModelScope.launch { beginAutoLocationFlow() }
    }

    private fun speakLocationPromptTts(
        prompt: String,
        assistantKey: String,
    ) {
        if (!canSpeakAssistantTts(openResponseReady = true)) {
            Timber.tag("AssistantChatVM").i("location prompt TTS skip gate")
            return
        }
        // Language fallback order: the last stream language, then the saved translation target,
        // then the saved recording language, with blank values skipped. For example, null, then
        // blank, then "en" gives "en".
        val effectiveLang = streamTtsLang?.takeIf { it.isNotBlank() }
            ?: LanguagePrefs.getSavedTranslationToLanguage(appCtx)?.takeIf { it.isNotBlank() }
            ?: LanguagePrefs.getSavedRecordingLanguage(appCtx)?.takeIf { it.isNotBlank() }
        if (effectiveLang.isNullOrBlank()) {
            Timber.tag("AssistantChatVM").i("location prompt TTS skip no_lang")
            return
        }
        Timber.tag("AssistantChatVM")
            .i("location prompt TTS start len=${prompt.length} lang=$effectiveLang")
        // Any chat TTS already playing is interrupted before the prompt claims the stream key and
        // language.
        interruptChatTTS("location_prompt")
        locationPromptTtsActive = true
        streamTtsAssistantKey = assistantKey
        streamTtsLang = effectiveLang
        publishTtsKeys(preparing = assistantKey, playing = null)
        viewModelScope.launch {
            AutoStreamTtsPlayback.speakFullText(
                client = getAutoStreamTtsClient(),
                fullText = prompt,
                lang = effectiveLang,
                simulationContext = null,
            )
            locationPromptTtsActive = false
        }
    }


    private fun interruptLocationPromptTtsIfNeeded() {
        // Returns without interrupting when no prompt audio is flagged and neither TTS key field
        // is set.
        if (!locationPromptTtsActive && ttsPlayingAssistantKey == null && ttsPreparingAssistantKey == null) return
        Timber.tag("AssistantChatVM").i("location prompt TTS interrupt")
        locationPromptTtsActive = false
        interruptChatTTS("location_resolve")
    }

    private suspend fun beginAutoLocationFlow() {
        Timber.tag("AssistantChatVM").i("location auto-flow begin")
        continueAutoLocationFlow(permissionJustResolved = null)
    }

    private suspend fun continueAutoLocationFlow(permissionJustResolved: Boolean?) {
        // If there is no pending request or assistant key, the flow stops quietly.
        val requestId = pendingLocationRequestId ?: return
        val assistantKey = pendingLocationAssistantKey ?: return
        // The generation is captured before the suspending permission call, so the check after it
        // can detect that a newer request started.
        val gen = locationFlowGeneration
        val r = AssistantLocationPermission.authorizeThenLocateIfNeeded(appCtx, permissionJustResolved, isFromChat = true)
        // A newer location request started while this one was resolving.
        if (gen != locationFlowGeneration) return
        when (r) {
            is AssistantLocationPermission.ResolveResult.NeedsPermissionPrompt -> {
                // When the screen is not interactive, the flow skips the permission dialog and
                // runs again, treating the permission as denied.
                if (!AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
                    Timber.tag("AssistantChatVM").i("location auto-flow screen_off → DENIED immediate")
                    continueAutoLocationFlow(permissionJustResolved = false)
                    return
                }
                Timber.tag("AssistantChatVM").i("location auto-flow → RequestLocationPermission")
                // Suspends until the effect is delivered to a collector of _effects.
                _effects.emit(AssistantChatEffect.RequestLocationPermission)
            }
            is AssistantLocationPermission.ResolveResult.Snapshot -> {
                val payload = r.payload
                // The captured generation is passed along with the snapshot so the next step can
                // check it again.
                postLocationUpdateAndMaybeResume(payload, requestId, assistantKey, gen)
            }
        }
    }

}
