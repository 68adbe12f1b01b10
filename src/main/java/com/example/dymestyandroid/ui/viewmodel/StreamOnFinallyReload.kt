package com.example.dymestyandroid.ui.viewmodel

/**
 * Reloads the model's chat messages from the API when invoked, and does nothing else.
 */
private class StreamOnFinallyReload(
    private val model: AiChatViewModel,
) {
    suspend operator fun invoke() {
        model.reloadMessagesFromApi()
    }
}
