/*
 * Renders one local folder row in a lazy list as a callable object. Each call looks up the folder
 * by index, gets its badge count from the repository and hands FolderRow an open action plus edit
 * and delete actions that write into the caller's MutableState holders.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository

/**
 * Emits one row of the `items` block for the local folders list. The
 * "Default" folder can be neither edited nor deleted.
 */
class LocalFolderItem(
    private val items: List<FolderEntity>,
    private val repository: RecordingRepository,
    private val uid: Int,
    private val counts: Map<Long, Int>,
    private val navController: NavHostController,
    private val editingTranslationFolderId: MutableState<Long?>,
    private val editingFolderOldName: MutableState<String>,
    private val editingFolderName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>,
    private val deletingTranslationFolderId: MutableState<Long?>,
    private val deletingFolderName: MutableState<String>,
    private val showDeleteDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val folder = items[index]
        // The match is exact and case-sensitive, so a folder named "default" still shows edit and
        // delete.
        val isDefault = folder.name == "Default"
        // The repository derives the badge from uid and the precomputed counts map; no lookup
        // happens in this class.
        val recordingCount = repository.badgeCountForFolder(uid, folder, counts)
        FolderRow(
            title = folder.name,
            onClick = remember(navController, folder) { OpenFolderAction(navController, folder) },
            recordingCount = recordingCount,
            onEdit = remember(folder) {
                // Keyed on folder alone, so the captured state holders are those present when this
                // folder was first remembered.
                EditFolderAction(folder, editingTranslationFolderId, editingFolderOldName, editingFolderName, showEditDialog)
            },
            onDelete = remember(folder) {
                DeleteFolderAction(folder, deletingTranslationFolderId, deletingFolderName, showDeleteDialog)
            },
            showEdit = !isDefault,
            showDelete = !isDefault,
        )
    }
}
