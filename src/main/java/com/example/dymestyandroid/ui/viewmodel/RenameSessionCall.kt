/*
 * Renames one session through the view model's repository with the given trimmed name. Any thrown
 * exception becomes false, so callers only see a Boolean.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.SessionList

private class RenameSessionCall(
        private val viewModel: AiChatViewModel,
        private val item: SessionList, private val trimmed:String
    ) {
        suspend fun call():Boolean{
            return runCatching {
                viewModel.repository.renameSession(
                    item.sessionId,
                    trimmed
                )
            }.getOrDefault(false)
        }
    }
