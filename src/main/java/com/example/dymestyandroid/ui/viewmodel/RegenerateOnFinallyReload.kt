/*
 * Reloads the model's chat messages from the API when invoked, and does nothing else.
 */
package com.example.dymestyandroid.ui.viewmodel

private class RegenerateOnFinallyReload(
    private val model: AiChatViewModel,
) {
    suspend operator fun invoke() {
        model.reloadMessagesFromApi()
    }
}
