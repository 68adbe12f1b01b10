/*
 * Renames a session through the repository; any thrown exception becomes false, so callers get a
 * plain success flag.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.SessionList

internal suspend fun AiChatViewModel.renameSessionOk(item: SessionList, trimmed: String): Boolean {
    return runCatching {
        repository.renameSession(item.sessionId, trimmed)
    }.getOrDefault(false)
}
