/*
 * Opens the delete dialog for a server translation folder by storing its id and name in shared
 * state and then showing the dialog. Folders rejected by the guard change nothing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.api.TranslationFolderDto

/**
 * Opens the delete dialog for a translation folder (skips non-positive ids and the bootstrap default folder).
 */
internal class RecordingFolderDeleteAction(
    private val item: TranslationFolderDto,
    private val isBootstrapDefaultFolder: Boolean,
    private val deletingTranslationFolderIdDelegate: MutableState<Long?>,
    private val deletingFolderNameDelegate: MutableState<String?>,
    private val showDeleteDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Example: an item with id 5 that is not the bootstrap folder opens the dialog, while id 0
        // is ignored.
        if (item.id > 0 && !isBootstrapDefaultFolder) {
            setDeletingTranslationFolderId(deletingTranslationFolderIdDelegate, item.id)
            setDeletingFolderName(deletingFolderNameDelegate, item.folderName)
            setShowDeleteDialog(showDeleteDialogDelegate, true)
        }
    }
}
