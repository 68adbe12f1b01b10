/*
 * Opens the edit dialog for a server translation folder. It writes the folder's id, its current
 * name (as both the editable and the old name) and the visible flag into shared dialog state. A
 * folder that fails the guard leaves all that state unchanged, so the dialog stays closed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.api.TranslationFolderDto

/**
 * Opens the edit dialog for a translation folder (skips non-positive ids and the bootstrap default folder).
 */
internal class RecordingFolderEditAction(
    private val item: TranslationFolderDto,
    private val isBootstrapDefaultFolder: Boolean,
    private val editingTranslationFolderIdDelegate: MutableState<Long?>,
    private val editingFolderNameDelegate: MutableState<String>,
    private val editingFolderOldNameDelegate: MutableState<String?>,
    private val showEditDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // An id of 0 or -1, or the bootstrap default folder, makes the click do nothing, since
        // every write happens inside this branch.
        if (item.id > 0 && !isBootstrapDefaultFolder) {
            setEditingTranslationFolderId(editingTranslationFolderIdDelegate, item.id)
            setEditingFolderName(editingFolderNameDelegate, item.folderName)
            setEditingFolderOldName(editingFolderOldNameDelegate, item.folderName)
            setShowEditDialog(showEditDialogDelegate, true)
        }
    }
}
