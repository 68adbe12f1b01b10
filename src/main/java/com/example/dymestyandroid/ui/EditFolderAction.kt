/*
 * Click handler that opens the rename dialog for a local folder, filling the shared Compose state
 * before showing it.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.data.recordings.FolderEntity

class EditFolderAction(
    private val folder: FolderEntity,
    private val editingTranslationFolderId: MutableState<Long?>,
    private val editingFolderOldName: MutableState<String>,
    private val editingFolderName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null id marks this as a local folder rename, not a translation folder one.
        editingTranslationFolderId.value = null
        // Old and new names both start as the current folder name.
        editingFolderOldName.value = folder.name
        editingFolderName.value = folder.name
        showEditDialog.value = true
    }
}
