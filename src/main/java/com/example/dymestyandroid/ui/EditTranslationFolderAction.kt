/*
 * Click handler that opens the rename dialog for a translation folder, writing its id and name
 * into shared Compose state.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.api.TranslationFolderDto

class EditTranslationFolderAction(
    private val item: TranslationFolderDto,
    private val isBootstrapDefaultFolder: Boolean,
    private val editingTranslationFolderId: MutableState<Long?>,
    private val editingFolderName: MutableState<String>,
    private val editingFolderOldName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ids of zero or below and the bootstrap default folder are skipped, so nothing changes
        // and the dialog stays closed.
        if (item.id > 0L && !isBootstrapDefaultFolder) {
            // A non-null id marks this as a translation folder rename.
            editingTranslationFolderId.value = item.id
            editingFolderName.value = item.folderName
            editingFolderOldName.value = item.folderName
            showEditDialog.value = true
        }
    }
}
