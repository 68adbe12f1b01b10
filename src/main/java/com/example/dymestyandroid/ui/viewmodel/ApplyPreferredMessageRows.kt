/*
 * Overwrites the view model's UI state with prepared message rows. The shared conversation
 * resources are refreshed first, so the state copy picks up the newest list, and the fingerprint
 * is recorded last.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.update

import timber.log.Timber

/**
 * Applies message rows to current UI state with a pure overwrite and records the
 * fingerprint of the applied history.
 */
internal fun AssistantChatViewModel.applyPreferredMessageRows(
    rows: List<ChatBubbleUi>,
    scrollTo: Long?,
    resourceRefs: List<RealtimeVoiceSelectedResource>?,
    sid: String,
    fingerprint: String,
    prepKey: String?,
    playKey: String?,
) {
    // A null resourceRefs keeps the previously stored resources rather than clearing them.
    if (resourceRefs != null) {
        conversationResources = resourceRefs
        Timber.tag("AssistantChatVM")
            .i("applyMessageRows conversation.selectedResources count=${conversationResources.size} session=$sid")
    }

    // A null scrollTo keeps the existing scroll target, while both TTS keys are written as given,
    // so a null clears them.
    _uiState.update {
        it.copy(
            messages = rows,
            conversationSelectedResources = conversationResources,
            scrollToMessageId = scrollTo ?: it.scrollToMessageId,
            ttsPreparingAssistantKey = prepKey,
            ttsPlayingAssistantKey = playKey,
        )
    }
    lastAppliedHistoryFingerprint = fingerprint
}
