/*
 * Click handler that opens the delete dialog for a local folder by writing its name into shared
 * Compose state.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.data.recordings.FolderEntity

class DeleteFolderAction(
    private val folder: FolderEntity,
    private val deletingTranslationFolderId: MutableState<Long?>,
    private val deletingFolderName: MutableState<String>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null id marks the pending delete as a local folder, not a translation folder.
        deletingTranslationFolderId.value = null
        deletingFolderName.value = folder.name
        showDeleteDialog.value = true
    }
}
