/*
 * Loads a user's folders, per-folder counts and folder creation-time map from the repository, then
 * copies them into the view model's UI state and clears loading. On any exception it clears
 * loading and sets an error instead.
 */
package com.example.dymestyandroid.ui.viewmodel

import timber.log.Timber

// 加载文件夹
internal class LoadFoldersAction(
    private val uid: Int,
    private val viewModel: RecordTabViewModel
) {
    suspend operator fun invoke() {
        try {
            Timber.tag("RecordTabViewModel").d("🔄 开始loadFolders: uid=$uid")
            // Runs before listFolders so the listed folders include whatever this call adds.
            viewModel.repo.ensureFolder(uid, "Default")
            val folders = viewModel.repo.listFolders(uid)
            val folderCounts = viewModel.repo.countAllFolders(uid)
            val createdAtMap = viewModel.repo.folderCreatedAtByFolder(uid)
            Timber.tag("RecordTabViewModel").d("🗂️ loadFolders创建时间映射: $createdAtMap")
            Timber.tag("RecordTabViewModel").d("✅ loadFolders完成: folders=${folders.size}, counts=${folderCounts.size}")
            // All three lookups finish before one state update, so the UI never shows folders
            // without counts.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                folders = folders,
                counts = folderCounts,
                folderLatestCreatedAt = createdAtMap,
                loading = false
            )
        } catch (e: Exception) {
            Timber.tag("RecordTabViewModel").e(e, "❌ loadFolders失败")
            // Earlier folders and counts are kept; 加载失败 is used when the exception has no message.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                loading = false,
                error = e.message ?: "加载失败"
            )
        }
    }
}
