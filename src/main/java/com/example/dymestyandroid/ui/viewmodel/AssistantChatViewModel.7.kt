/*
 * Holds the assistant chat screen's state in a StateFlow and sends one-shot effects through a
 * SharedFlow, with private fields for session counters and pending location requests. A location
 * permission result starts continueAutoLocationFlow in viewModelScope. clearMessagesForNewChat
 * calls abortStream first, then resets the session flags, pending resources, the anchor and the
 * pagination, and finally replaces the visible state with an empty chat.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

class AssistantChatViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * The application context is kept here, and locationDeclarationPair uses it to read the stored
     * location context id.
     */
    private val appCtx = application.applicationContext

    private val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * This value goes up by one on each new-chat reset, so after the first reset it moves from 0
     * to 1.
     */
    private var latestOpenGeneration: Long = 0L
    private var userAskOrdinalInSession = 0

    /**
     * Set by [clearMessagesForNewChat] so that a blank new session is preferred.
     */
    private var preferBlankNewSession = false
    /**
     * A reset sets preferBlankNewSession to true and this flag to false, so the two are never both
     * true afterwards.
     */
    private var pendingAutoResumeLatestHistory = false

    /**
     * One-shot UI effects such as toasts.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>(extraBufferCapacity = 8)

    private var resumeWithoutCreate = false
    private var pendingSendResources: List<RealtimeVoiceSelectedResource> = emptyList()

    private var pendingAnchorMessageId: Long? = null

    /**
     * clearPendingLocationState clears these five location fields together.
     */
    private var pendingLocationRequestId: String? = null

    private var pendingLocationContextId: String? = null
    private var pendingLocationAssistantKey: String? = null
    private var locationRequiredPromptText: String? = null
    private var locationPromptTtsActive = false

    /** Whether this stream has already received query_schedule. */
    private var receivedQueryScheduleThisStream = false

    // ─── Auto-location flow ───────────────────────────────────────────────

    fun onLocationPermissionResult(granted: Boolean) {
        Timber.tag("AssistantChatVM").i("location auto-flow permission result granted=$granted")
        viewModelScope.launch {
            // The permission result is passed as permissionJustResolved, so a denial passes false.
            continueAutoLocationFlow(permissionJustResolved = granted)
        }
    }

    private fun clearPendingLocationState() {
        pendingLocationRequestId = null
        pendingLocationContextId = null
        pendingLocationAssistantKey = null
        locationRequiredPromptText = null
        locationPromptTtsActive = false
    }

    private fun locationDeclarationPair(): Pair<Int, String?> {
        // The first element is always 1, and the second is whatever the store returns for the id,
        // which may be null.
        val skill = 1
        return skill to AssistantLocationContextStore.locationContextId(appCtx)
    }

    /**
     * Resets the chat to a blank new session. Unless [silent], returns false and shows a
     * toast when the chat is already empty.
     */
    fun clearMessagesForNewChat(silent: Boolean = false): Boolean {
        // Only a non-silent call on an empty chat stops here. With silent set to true, the full
        // reset runs even when the chat is empty.
        if (!silent && _uiState.value.messages.isEmpty()) {
            // emit is a suspend function, so it runs in a launched coroutine. The extra buffer
            // lets up to eight effects queue while collectors are busy.
            viewModelScope.launch {
                _effects.emit(
                    AssistantChatEffect.ToastRes(R.string.ai_chat_already_in_new_chat),
                )
            }
            return false
        }
        abortStream()
        preferBlankNewSession = true
        pendingAutoResumeLatestHistory = false
        pendingAnchorMessageId = null
        latestOpenGeneration += 1
        resumeWithoutCreate = false
        userAskOrdinalInSession = 0
        receivedQueryScheduleThisStream = false
        setConversationResources(emptyList())
        pendingSendResources = emptyList()
        resetOlderHistoryPagination()

        // Clears the selections held in the shared demo scope as well as this ViewModel's own
        // lists.
        RealtimeVoiceDemoScope.clearSelectedResources()
        // update copies the state atomically, and any field not listed keeps its value.
        _uiState.update {
            it.copy(
                inputText = "",
                inputMode = "text",
                voicePreRecordHintRes = null,
                entrySource = "ai_chat",
                messages = emptyList(),
                isLoadingSessions = false,
                errorMessage = null,
                contextReferences = emptyList(),
                scrollToMessageId = null,
            )
        }

        return true
    }

    fun consumeScrollToMessage() {
        // Clearing the id after the UI has scrolled stops the same scroll from happening again.
        _uiState.update { it.copy(scrollToMessageId = null) }
    }

}
