/*
 * Logs an ON_RESUME line with the current session id and a streaming-bubble summary under the
 * AssistantResumeDiag tag, then calls refreshChatAfterVoiceReturn.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import timber.log.Timber

private suspend fun observeChatResume(
    chatVm: AssistantChatViewModel,
    navController: NavHostController,
) {
    Timber.tag("AssistantResumeDiag").i(
        "%s",
        "ON_RESUME session=" + chatVm.currentSessionId() + " " + chatVm.diagStreamingBubblesSummary(),
    )
    refreshChatAfterVoiceReturn(chatVm, navController)
}
