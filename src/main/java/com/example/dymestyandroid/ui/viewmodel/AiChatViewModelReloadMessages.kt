/*
 * Reloads the chat messages by delegating to the view model's API reload.
 */
package com.example.dymestyandroid.ui.viewmodel

internal class AiChatViewModelReloadMessages(
    private val model: AiChatViewModel,
) {
    suspend operator fun invoke() {
        model.reloadMessagesFromApi()
    }

}
