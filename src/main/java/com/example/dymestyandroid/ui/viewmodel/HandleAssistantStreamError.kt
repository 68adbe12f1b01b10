/*
 * Turns a stream error into user feedback by matching substrings of its message. A message that
 * matches nothing is shown as a toast as-is, or a network-error string is shown when it is blank.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import kotlinx.coroutines.flow.update

private suspend fun AssistantChatViewModel.handleAssistantStreamError(e: Throwable) {
    val msg = e.message ?: ""
    when {
        // This check runs first, so a message containing both 501 and 409 gets the limit toast.
        msg.contains("501") || msg.contains("at most 5 distinct files", ignoreCase = true) -> {
            _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_selected_resources_max))
        }
        msg.contains("409") || msg.contains("channel is busy", ignoreCase = true) -> {
            _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            _uiState.update { it.copy(channelBusy = true) }
        }
        else -> showToast(msg.ifBlank { appCtx.getString(R.string.error_network_error) })
    }
}
