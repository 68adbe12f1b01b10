/*
 * Holds the AI chat screen's state in one state flow, drives a streaming controller and shows
 * toasts from any thread. When the ViewModel is cleared, it stops streaming and speech, then saves
 * the active session's messages to the message store.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.data.aichat.AiChatMessageStore
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx: Application = getApplication()
    private val streamCtrl = AiChatStreamController()
    private val _uiState = MutableStateFlow(AiChatUiState())

    private fun showToast(message: String) {
        // Main.immediate shows the toast at once when already on the main thread and posts it
        // otherwise, so callers on any dispatcher can use this.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ToastUtils.showShort(appCtx, message)
        }
    }

    override fun onCleared() {
        super.onCleared()
        cancelStreamIdleTimeout()
        // The stream-stopping calls come first so that the message snapshot taken below reflects
        // their effects.
        flushStreamingTextDeltaImmediate()
        streamCtrl.cancel()
        stopAssistantTts("viewmodel_cleared_stop_tts")
        // A blank or whitespace-only session id means there is nothing to save.
        val sid = _uiState.value.activeSessionId.trim()
        val messages = _uiState.value.uiMessages
        // 销毁前同步落盘当前会话的消息，失败时忽略
        if (sid.isNotEmpty()) {
            runCatching {
                // runBlocking is used because viewModelScope is already cancelled here, and
                // runCatching drops any save error so clearing never throws.
                runBlocking(Dispatchers.IO) {
                    AiChatMessageStore.save(appCtx, sid, messages)
                }
            }
        }
    }

    private companion object

    private data class PendingSendRequest(
        val text: String,
        val branchFromMessageId: Long?,
    )

    private data class RegenerateRequestHints(
        val prefix: List<ChatBubbleUi>,
        val assistantOrdinal: Int,
        val hintMessageId: Long?,
        val hintContent: String,
        val hintStableKey: String,
        val precedingUserMessageId: Long?,
    )

    internal data class RegenerateTarget(
        val assistantMessageId: Long,
        val currentUserMessageId: Long?,
        val assistantStableKey: String,
        val assistantOrdinal: Int,
        val precedingUserMessageId: Long?,
    )
}
