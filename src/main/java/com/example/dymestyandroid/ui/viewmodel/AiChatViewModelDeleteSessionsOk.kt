/*
 * Asks the repository to delete the given session ids for one chat type, and turns any thrown
 * exception into false.
 */
package com.example.dymestyandroid.ui.viewmodel

internal class AiChatViewModelDeleteSessionsOk(
    private val model: AiChatViewModel,
    private val ids: List<String>,
    private val ct: String,
) {
    suspend operator fun invoke(): Boolean = try {
            model.repository.deleteSessions(ids, ct)
        } catch (_: Throwable) {
            false
        }

}
