/*
 * Renders one row of the local recording folder list by looking up the folder at the given index
 * and working out its displayed count. It passes the edit and delete menu actions the shared
 * dialog state holders, so the parent screen can react to them.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.storage.FolderLocalMutations

class LocalFolderItemContent(
    private val items: List<FolderEntity>,
    private val counts: Map<String, Int>,
    private val uid: Int,
    private val navController: NavHostController,
    private val editingTranslationFolderId: MutableState<Long?>,
    private val editingFolderOldName: MutableState<String?>,
    private val editingFolderName: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>,
    private val deletingTranslationFolderId: MutableState<Long?>,
    private val deletingFolderName: MutableState<String?>,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val it: FolderEntity = items[index]
        // The match is case-sensitive, so only a folder named exactly "Default" counts as the
        // default here.
        val isDefault = it.name == "Default"
        // Local counts are keyed by folder name, and a folder missing from the map shows 0
        // locally.
        val localCount = counts[it.name] ?: 0
        // The stored count is a Long and is clamped before toInt so it cannot wrap. For example,
        // -4 becomes 0 and 3000000000 becomes 2147483647.
        val fileCount = it.fileCount.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // Unless local changes take precedence, show the larger of the local and stored counts.
        val itemCount =
            if (!FolderLocalMutations.shouldPreferLocalRecordingFolderCount(uid, it.name)) maxOf(localCount, fileCount)
            else localCount
        // Both trailing flags are false only for the folder named Default.
        FolderRow(
            it.name,
            OpenFolderAction(navController, it),
            itemCount,
            RecordingFolderEditMenuAction(it, editingTranslationFolderId, editingFolderOldName, editingFolderName, showEditDialog),
            RecordingFolderDeleteMenuAction(it, deletingTranslationFolderId, deletingFolderName, showDeleteDialog),
            !isDefault,
            !isDefault
        )
    }
}
