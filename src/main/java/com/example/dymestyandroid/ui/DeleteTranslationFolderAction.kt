/*
 * Click handler that opens the delete dialog for a translation folder by writing its id and name
 * into shared Compose state.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.api.TranslationFolderDto

class DeleteTranslationFolderAction(
    private val item: TranslationFolderDto,
    private val isBootstrapDefaultFolder: Boolean,
    private val deletingTranslationFolderId: MutableState<Long?>,
    private val deletingFolderName: MutableState<String>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Ids of zero or below and the bootstrap default folder are skipped, so the dialog stays
        // closed for them.
        if (item.id > 0L && !isBootstrapDefaultFolder) {
            deletingTranslationFolderId.value = item.id
            deletingFolderName.value = item.folderName
            showDeleteDialog.value = true
        }
    }
}
