/*
 * Renders one translation folder row for a lazy list. It computes the history badge from
 * precomputed counts and hands FolderRow remembered open, edit and delete actions. The edit and
 * delete actions also receive isServerDefaultRow and the caller's dialog state holders.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.TranslationFolderDto

/**
 * Emits one row of the `items` block for the translation folders list.
 * Only folders with a positive server id that are not the server default
 * folder can be edited or deleted.
 */
class TranslationFolderItem(
    private val items: List<TranslationFolderDto>,
    private val translationHistoryCountByFolderId: Map<Long, Int>,
    private val translationHistoryOrphanBadgeFolderId: Long?,
    private val translationHistoryNullFolderCount: Int,
    private val navController: NavHostController,
    private val translationDefaultFolderServerId: State<Long?>,
    private val editingTranslationFolderId: MutableState<Long?>,
    private val editingFolderName: MutableState<String>,
    private val editingFolderOldName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>,
    private val deletingTranslationFolderId: MutableState<Long?>,
    private val deletingFolderName: MutableState<String>,
    private val showDeleteDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        // Both conditions must hold: a case-insensitive "Default" name and an id equal to the
        // current server default id. A "Default" folder with any other id stays editable if its id
        // is positive.
        val isServerDefaultRow =
            folder.folderName.equals("Default", ignoreCase = true) &&
                translationDefaultFolderServerId.value != null &&
                folder.id == translationDefaultFolderServerId.value
        // Folder ids absent from the map count as zero.
        var historyCount = translationHistoryCountByFolderId[folder.id] ?: 0
        // The null-folder count is added only to the "Default" row chosen as the orphan badge
        // target. For example, 3 items in that folder plus 2 with no folder give 5.
        if (folder.folderName.equals("Default", ignoreCase = true) &&
            translationHistoryOrphanBadgeFolderId != null &&
            folder.id == translationHistoryOrphanBadgeFolderId
        ) {
            historyCount += translationHistoryNullFolderCount
        }
        // A row with id -2 shows only the null-folder count and overwrites any value set above.
        if (folder.id == -2L) {
            historyCount = translationHistoryNullFolderCount
        }
        FolderRow(
            title = folder.folderName,
            onClick = remember(navController, folder) { OpenTranslationFolderAction(navController, folder) },
            recordingCount = historyCount,
            onEdit = remember(folder, isServerDefaultRow) {
                // isServerDefaultRow is a remember key, so the action is rebuilt when the server
                // default id changes which row counts as the default.
                EditTranslationFolderAction(
                    folder, isServerDefaultRow,
                    editingTranslationFolderId, editingFolderName, editingFolderOldName, showEditDialog,
                )
            },
            onDelete = remember(folder, isServerDefaultRow) {
                DeleteTranslationFolderAction(
                    folder, isServerDefaultRow,
                    deletingTranslationFolderId, deletingFolderName, showDeleteDialog,
                )
            },
            showEdit = folder.id > 0L && !isServerDefaultRow,
            showDelete = folder.id > 0L && !isServerDefaultRow,
        )
    }
}
