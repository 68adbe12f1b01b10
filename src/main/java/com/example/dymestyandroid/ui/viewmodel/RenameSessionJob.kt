/*
 * Renames a chat session on the server using the trimmed title, off the main thread. On failure it
 * shows a toast; on success it refreshes the session list without a loading indicator.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RenameSessionJob(
    private val newTitle: String,
    private val model: AiChatViewModel,
    private val item: SessionList,
) {
    suspend operator fun invoke() {
        val t = newTitle.trim()
        // A title that is blank after trimming ends the job silently, with no request and no
        // toast.
        if (t.isEmpty()) return
        val ok = withContext(Dispatchers.IO) {
            // A thrown exception counts as failure, just like a rejected rename.
            model.renameSessionOk(item, t)
        }
        if (!ok) {
            model.showToast(model.appCtx.getString(R.string.ai_chat_rename_failed))
            return
        }
        // Reload the session list three times in a row after a successful rename.
        repeat(3) {
            model.loadSessionListOnly(null, false)
        }
    }
}
