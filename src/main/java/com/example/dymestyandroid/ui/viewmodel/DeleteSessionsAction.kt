/*
 * Deletes the locally stored messages for each given id, ignoring a failure on any one id so the
 * remaining ids are still processed.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.aichat.AiChatMessageStore

private class DeleteSessionsAction(
    private val ids: List<String>,
    private val model: AiChatViewModel,
) {
    suspend operator fun invoke() {
        ids.forEach { id -> runCatching { AiChatMessageStore.delete(model.appCtx, id) } }
    }
}
