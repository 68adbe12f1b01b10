/*
 * Keeps the assistant chat's session state and creates a backend chat session when one is first
 * needed. ensureSession reads the session id from the shared UI state flow. If the id is empty, it
 * asks the repository to create a session on the IO dispatcher, passing any resources picked in
 * RealtimeVoiceDemoScope. On success it merges the resulting resources into the conversation list,
 * clears the pending picks, and writes the new id, chat type and business id back into the UI
 * state. Failures surface as toast effects, and the lateinit flows and resource list must be
 * assigned before ensureSession runs.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.mergeSelectedResources
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import timber.log.Timber

class AssistantChatViewModel(
    application: Application,
    internal val repository: AiChatRepository,
) : AndroidViewModel(application) {

    internal val appCtx: Context = application.applicationContext

    /**
     * Shared UI state: ensureSession reads sessionId, chatType and businessId from it and writes
     * them back after creation.
     */
    lateinit var _uiState: MutableStateFlow<AssistantChatUiState>
    /**
     * Resources already attached to this conversation; resources from a newly created session are
     * merged into it, not substituted.
     */
    private lateinit var conversationResources: List<RealtimeVoiceSelectedResource>
    /** 为 true 时 [ensureSession] 不会走 createSession。 */
    private var resumeWithoutCreate: Boolean = false
    lateinit var _effects: MutableSharedFlow<AssistantChatEffect>

    /**
     * 返回当前会话 id；为空时创建新会话，失败时返回 null。
     */
    suspend fun ensureSession(): String? {
        // Trimming means a whitespace-only id counts as missing, so a new session is created.
        val existing = _uiState.value.sessionId.trim()
        if (existing.isNotEmpty()) return existing
        if (resumeWithoutCreate) {
            return null.also {
                Timber.tag("AssistantChatVM").w("ensureSession blocked: resumeWithoutCreate but empty sessionId")
            }
        }
        // Marks a creation in flight; the finally block clears it on success, early return or
        // exception.
        _uiState.update {
            it.copy(
                pendingBackgroundSession = true,
            )
        }
        try {
            val selectedRefs = RealtimeVoiceDemoScope.selectedResources.map { it.toSubmitRef() }
                .takeIf { it.isNotEmpty() }
            // Any picked resources force chat type "text"; otherwise a blank stored type also
            // falls back to "text".
            val ct = if (selectedRefs != null) {
                "text"
            } else {
                _uiState.value.chatType.takeIf { it.isNotBlank() } ?: "text"
            }
            // 携带 selectedResources 时强制 businessId 为空
            val bizId =
                if (selectedRefs != null) {
                    null
                } else {
                    // Non-positive ids are sent as null, so a stored businessId of 0 yields bizId
                    // null.
                    _uiState.value.businessId?.takeIf { it > 0L }
                }
            Timber.tag("AssistantChatVM")
                .i("ensureSession create chatType=$ct businessId=$bizId selectedResources=${selectedRefs?.size ?: 0}")
            val resp = withContext(Dispatchers.IO) {
                repository.createSession(
                    ct,
                    bizId,
                    selectedRefs,
                )
            }
            // This code shows the selected-resources limit toast and leaves the state without a
            // session id.
            if (resp.code == 501) {
                _effects.emit(
                    AssistantChatEffect.ToastRes(R.string.assistant_selected_resources_max)
                )
                return null
            }
            // An id is accepted only with code 200, so a 200 reply with a blank id still takes the
            // failure path below.
            val sessionId =
                resp.data?.sessionId?.trim()?.takeIf { resp.code == 200 }.orEmpty()
            if (sessionId.isEmpty()) {
                val msg = resp.message.takeIf { it.isNotBlank() }
                    ?: appCtx.getString(R.string.error_network_error)
                showToast(msg)
                return null
            }
            // Prefers the resources echoed by the server; if it returns none, the locally picked
            // refs are used.
            val resolved =
                resp.data?.selectedResources?.map { it.toSubmitRef() }?.takeIf { it.isNotEmpty() }
                    ?: selectedRefs.orEmpty()
            if (resolved.isNotEmpty()) {
                setConversationResources(
                    mergeSelectedResources(conversationResources, resolved),
                )
                // Picks are consumed once attached, so the next creation does not resend them.
                RealtimeVoiceDemoScope.clearSelectedResources()
                resp.data?.selectedResources?.let {
                    AssistantVoiceResourceCache.rememberSelectedResourceTitles(it)
                }
            }
            _uiState.update {
                it.copy(
                    sessionId = sessionId,
                    chatType = ct,
                    businessId = bizId,
                    pageMode = "ai_chat",
                )
            }
            return sessionId
        } catch (e: Exception) {
            Timber.tag("AssistantChatVM").e(e, "createSession failed: ${e.message}")
            _effects.emit(AssistantChatEffect.ToastRes(R.string.error_network_error))
            return null
        } finally {
            _uiState.update { it.copy(pendingBackgroundSession = false) }
        }
    }

}
