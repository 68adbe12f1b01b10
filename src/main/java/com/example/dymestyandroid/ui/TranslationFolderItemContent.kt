/*
 * Renders one row of the translation folder list. It works out the row's displayed count and
 * whether the row can be edited or deleted. Counts come from a map keyed by folder id. Items with
 * no folder appear either on the row with id -2 or added to the Default-named row whose id matches
 * the orphan badge folder id. The edit and delete callbacks write the folder's id and name into
 * shared state and raise a dialog flag, except for the server's default folder.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.dymestyandroid.api.TranslationFolderDto

class TranslationFolderItemContent(
    private val items: List<TranslationFolderDto>,
    private val translationHistoryCountByFolderId: Map<Long, Int>,
    private val translationHistoryOrphanBadgeFolderId: Long?,
    private val translationHistoryNullFolderCount: Int,
    private val navController: NavHostController,
    private val translationDefaultFolderServerId: State<Long?>,
    private val editingTranslationFolderId: MutableState<Long?>,
    private val editingFolderName: MutableState<String>,
    private val editingFolderOldName: MutableState<String?>,
    private val showEditDialog: MutableState<Boolean>,
    private val deletingTranslationFolderId: MutableState<Long?>,
    private val deletingFolderName: MutableState<String?>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Unlike the local list, this name match ignores case, so "default" also qualifies.
        val isNamedDefault = row.folderName.equals("Default", ignoreCase = true)
        // A row is protected only when both its name and its id match the server default. A
        // Default-named folder with another id stays editable.
        val isServerDefaultRow = isNamedDefault &&
            translationDefaultFolderServerId.value != null && row.id == translationDefaultFolderServerId.value
        val rawItemCount = translationHistoryCountByFolderId[row.id] ?: 0
        val includeUnfiledOnThisDefault = isNamedDefault &&
            translationHistoryOrphanBadgeFolderId != null && row.id == translationHistoryOrphanBadgeFolderId
        // The row with id -2 shows the count of items without a folder.
        val itemCount =
            when {
                // This branch is checked first, so the -2 row shows only the unfiled count and
                // never its own mapped count.
                row.id == -2L -> translationHistoryNullFolderCount
                // For example, a mapped count of 5 plus 3 unfiled items shows 8 on this Default
                // row.
                includeUnfiledOnThisDefault -> rawItemCount + translationHistoryNullFolderCount
                else -> rawItemCount
            }
        val isDefaultFolder = isServerDefaultRow
        // The last two flags are true only for positive ids that are not the server default. So
        // the -2 row and any other non-positive id get false.
        FolderRow(
            row.folderName,
            RecordingFolderOpenAction(navController, row),
            itemCount,
            {
                // Without this guard, invoking the callback would open the edit dialog for the
                // server default folder.
                if (!isDefaultFolder) {
                    editingTranslationFolderId.value = row.id
                    editingFolderName.value = row.folderName
                    editingFolderOldName.value = row.folderName
                    showEditDialog.value = true
                }
            },
            {
                if (!isDefaultFolder) {
                    deletingTranslationFolderId.value = row.id
                    deletingFolderName.value = row.folderName
                    showDeleteDialog.value = true
                }
            },
            row.id > 0 && !isDefaultFolder,
            row.id > 0 && !isDefaultFolder
        )
    }
}
