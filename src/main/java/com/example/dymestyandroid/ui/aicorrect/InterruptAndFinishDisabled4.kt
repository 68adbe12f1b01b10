package com.example.dymestyandroid.ui.aicorrect

/**
 * Stop server work then release local state, reporting [disabled] to [onFinished].
 */
internal suspend fun AiCorrectV2Session.interruptAndFinishDisabled4(
    runId: String?,
    onFinished: (disabled: Boolean) -> Unit,
    disabled: Boolean,
) {
    // Cancel the server run, if there is one, before resetting local state.
    if (!runId.isNullOrBlank()) {
        // A null or blank id skips cancelling, but prefs and state are still cleared.
        cancelAndWait(runId)
    }
    prefs.clear(recordId)
    _state.value = AiCorrectV2UiState()
    // The callback runs last, after prefs and UI state are reset.
    onFinished(disabled)
}
