/*
 * Starts a message reload bound to the caller's generation number.
 */
package com.example.dymestyandroid.ui.viewmodel

internal suspend fun AssistantChatViewModel.reloadMessagesForGeneration(myGeneration: Long) {
    reloadMessages(expectedGeneration = myGeneration)
}
