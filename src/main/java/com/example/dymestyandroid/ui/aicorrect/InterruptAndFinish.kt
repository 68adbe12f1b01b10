package com.example.dymestyandroid.ui.aicorrect

internal suspend fun AiCorrectV2Session.interruptAndFinish(
    runId: String?,
    onFinished: (disabled: Boolean) -> Unit,
) {
    // Cancel the server run, if there is one, before resetting local state.
    if (!runId.isNullOrBlank()) {
        cancelAndWait(runId)
    }
    prefs.clear(recordId)
    _state.value = AiCorrectV2UiState()
    // This variant always reports false, after local state is reset.
    onFinished(false)
}
