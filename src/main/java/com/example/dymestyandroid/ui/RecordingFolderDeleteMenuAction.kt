/*
 * Opens the delete dialog for a local recording folder by filling shared dialog state with the
 * folder's name. The visible flag is set only after the name is in place.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.data.recordings.FolderEntity

/** Opens the delete dialog for a local recording folder. */
internal class RecordingFolderDeleteMenuAction(
    private val folder: FolderEntity,
    private val deletingTranslationFolderIdDelegate: MutableState<Long?>,
    private val deletingFolderNameDelegate: MutableState<String?>,
    private val showDeleteDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Null drops any translation-folder id stored by an earlier delete click.
        setDeletingTranslationFolderId(deletingTranslationFolderIdDelegate, null)
        setDeletingFolderName(deletingFolderNameDelegate, folder.name)
        setShowDeleteDialog(showDeleteDialogDelegate, true)
    }
}
