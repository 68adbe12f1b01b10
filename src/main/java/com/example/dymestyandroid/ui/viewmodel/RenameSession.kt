package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AiChatViewModel.renameSession(item: SessionList, newTitle: String) {
    val s = newTitle.trim()
    // A blank or whitespace-only title is ignored, with no request and no snackbar.
    if (s.isEmpty()) return
    // The repository call runs on the IO dispatcher, and the code below resumes on the caller's
    // context.
    val ok = withContext(Dispatchers.IO) {
        renameSessionOk(item, s)
    }
    if (!ok) {
        emitSnackbar(appCtx.getString(R.string.ai_chat_rename_failed))
        return
    }
    // Reload the session list several times so the new title is picked up.
    repeat(3) {
        loadSessionListOnly(showLoading = false)
    }
}
