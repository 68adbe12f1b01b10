/*
 * Opens the edit dialog for a local recording folder by writing the folder's name into shared
 * dialog state. The name goes in as both the old and the editable name, and the flag that shows
 * the dialog is set last, after the values it displays.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.data.recordings.FolderEntity

/** Opens the edit dialog for a local recording folder. */
internal class RecordingFolderEditMenuAction(
    private val folder: FolderEntity,
    private val editingTranslationFolderIdDelegate: MutableState<Long?>,
    private val editingFolderOldNameDelegate: MutableState<String?>,
    private val editingFolderNameDelegate: MutableState<String>,
    private val showEditDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the id stops a translation-folder id left from an earlier edit from staying in
        // the shared state.
        setEditingTranslationFolderId(editingTranslationFolderIdDelegate, null)
        setEditingFolderOldName(editingFolderOldNameDelegate, folder.name)
        setEditingFolderName(editingFolderNameDelegate, folder.name)
        setShowEditDialog(showEditDialogDelegate, true)
    }
}
