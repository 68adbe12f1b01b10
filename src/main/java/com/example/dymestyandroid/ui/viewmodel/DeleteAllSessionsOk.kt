/*
 * Asks the repository to delete all sessions for bid and ct; any throw, including from a null bid,
 * yields false.
 */
package com.example.dymestyandroid.ui.viewmodel

private class DeleteAllSessionsOk(
    private val model: AiChatViewModel,
    private val bid: Long?,
    private val ct: String,
) {
    suspend operator fun invoke() = runCatching { model.repository.deleteAllSessions(bid!!, ct) }.getOrDefault(false)
}
