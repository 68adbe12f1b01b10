/*
 * Reloads messages from the API, then retries regeneration on the latest assistant bubble. Any
 * failed check shows a request-failed toast and stops.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.ChatBubbleUi

private class RegenerateOnFinallyRetry(
    private val model: AiChatViewModel,
    private val allowEmptyStreamRetry: Boolean,
    private val attemptedAssistantMessageId: Long,
) {
    suspend operator fun invoke() {
        model.reloadMessagesFromApi()
        // The reload has already run, so messages are refreshed even when no retry is allowed.
        if (!allowEmptyStreamRetry) {
            model.showToast(model.appCtx.getString(R.string.common_request_failed))
            return
        }
        // This reads state after the reload, so the search sees the refreshed list, and the role
        // match ignores case.
        val lastAssistantPlain: ChatBubbleUi? =
            model._uiState.value.uiMessages.findLast { it.role.equals("assistant", ignoreCase = true) }
        if (lastAssistantPlain == null) {
            model.showToast(model.appCtx.getString(R.string.common_request_failed))
            return
        }
        val target =
            model.resolveRegenerateTarget(lastAssistantPlain, model._uiState.value.uiMessages)
        if (target == null) {
            model.showToast(model.appCtx.getString(R.string.common_request_failed))
            return
        }
        // Do not retry the same assistant message twice.
        if (target.assistantMessageId == attemptedAssistantMessageId) {
            model.showToast(model.appCtx.getString(R.string.common_request_failed))
            return
        }
        val k = lastAssistantPlain.stableKey
        model.launchRegenerateStream(target, k, false)
    }
}
