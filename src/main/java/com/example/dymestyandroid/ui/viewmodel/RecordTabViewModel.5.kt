/*
 * Holds the record tab's UI state in a MutableStateFlow and changes it from coroutines in
 * viewModelScope, mostly to record errors for the screen. Folder removal looks the folder up
 * through the repository and checks that it is empty. It then deletes the folder locally, calls
 * loadFolders, and starts a background IO job for the remote copy only when the folder has a
 * groupCode. The translation helpers get the signed-in user id and match a folder list against the
 * stored default folder id, either dropping duplicate "Default" rows or adding a placeholder at
 * the front.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.TranslationDefaultFolderBootstrap
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class RecordTabViewModel(
    internal val context: Context,
    // ===== 数据仓库 =====
    internal val repo: RecordingRepository
) : ViewModel() {

    /**
     * Every update copies the current state, so fields that are not named keep their values; an
     * error stays set until clearError runs.
     */
    internal val _uiState = MutableStateFlow(RecordTabUiState())

    /**
     * 删除文件夹：仅允许删除空文件夹；本地先删除，已同步的文件夹再在后台删除远端副本。
     */
    fun removeFolder(uid: Int, folderName: String) {
        // A non-positive uid or a blank name returns without touching the state.
        if (uid <= 0 || folderName.isBlank()) return
        viewModelScope.launch {
            try {
                // Names must match exactly and with case; if names repeat, the first match wins.
                val entity = repo.listFolders(uid).firstOrNull { it.name == folderName }
                if (entity == null) {
                    _uiState.value = _uiState.value.copy(error = "\u6587\u4ef6\u5939\u4e0d\u5b58\u5728")
                    return@launch
                }
                val count = repo.countInFolder(uid, folderName)
                // Deletion goes on only when the count is zero; otherwise the folder stays and an
                // error message is set.
                if (count > 0) {
                    _uiState.value = _uiState.value.copy(
                        error = "\u6587\u4ef6\u5939\u4e0d\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5220\u9664"
                    )
                    return@launch
                }
                repo.deleteFolder(uid, folderName)
                Timber.tag("RecordTabViewModel")
                    .d("\u2705 \u672c\u5730\u6587\u4ef6\u5939\u5220\u9664\u6210\u529f: $folderName")
                // This runs after the local delete and before the remote job is launched, so it
                // does not wait on the network result.
                loadFolders(uid)
                // A non-null groupCode is what marks the folder as synced and needing remote
                // deletion.
                if (entity.groupCode != null) {
                    // 已同步的文件夹：在后台删除远端副本
                    launch(Dispatchers.IO) {
                        syncRemoteFolderDeletion(entity, folderName)
                    }
                } else {
                    Timber.tag("RecordTabViewModel")
                        .d("\u6587\u4ef6\u5939\u672a\u540c\u6b65\uff0c\u76f4\u63a5\u5220\u9664\u672c\u5730")
                }
            } catch (e: Exception) {
                Timber.tag("RecordTabViewModel").e(e, "%s", "\u274c removeFolder\u5931\u8d25")
                // Any exception from the repository calls lands here; a fixed message replaces a
                // null e.message.
                _uiState.value = _uiState.value.copy(error = e.message ?: "\u5220\u9664\u5931\u8d25")
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /** 当前登录用户的 id；未登录或 id 为负时返回 0。 */
    private suspend fun translationUidOrZero(): Int {
        val u = UserPrefs.loadUser(context.applicationContext)
        val id = u?.id?.toInt() ?: 0
        // A missing user or id gives 0, and coerceAtLeast turns a negative id such as -3 into 0.
        return id.coerceAtLeast(0)
    }

    /** 确保默认文件夹已有服务端 id；成功返回 true。 */
    internal suspend fun ensureTranslationDefaultFolderExists(uid: Int): Boolean {
        // Returns true whenever the bootstrap gives a non-null server id.
        return TranslationDefaultFolderBootstrap.ensureDefaultFolderServerId(context.applicationContext, uid) != null
    }

    /**
     * 列表中存在 id 与偏好中默认文件夹 id 一致的 "Default" 行时，去掉其余同名 "Default" 行。
     */
    private fun dropShadowDefaultFolderRowsIfCanonicalPresent(
        mapped: List<TranslationFolderDto>,
        prefsFolderId: Long?
    ): List<TranslationFolderDto> {
        if (prefsFolderId == null || mapped.isEmpty()) return mapped
        // Example: with rows (1,"Default"), (2,"default"), (3,"Work") and prefs id 1, the result
        // keeps 1 and 3. With prefs id 9, no row matches, so the list comes back unchanged.
        if (!mapped.any { it.id == prefsFolderId && it.folderName.equals("Default", ignoreCase = true) }) {
            return mapped
        }
        return mapped.filter {
            !it.folderName.equals("Default", ignoreCase = true) || it.id == prefsFolderId
        }
    }

    /**
     * 列表中没有 "Default" 文件夹时，若已知默认文件夹 id 且列表中不存在该 id，则在列表前补一行默认文件夹。
     */
    private suspend fun translationFoldersSnapshotWithDefaultPlaceholder(
        appCtx: Context,
        uidL: Long,
        folders: List<TranslationFolderDto>
    ): List<TranslationFolderDto> {
        // Any "Default" row, compared without case, stops the placeholder from being added.
        if (folders.any { it.folderName.equals("Default", ignoreCase = true) }) {
            return folders
        }
        // The id lookup runs on Dispatchers.IO; a null id returns the list as it is.
        val defId = withContext(Dispatchers.IO) {
            TranslationDefaultFolderBootstrap.defaultFolderIdFor(appCtx, uidL)
        } ?: return folders
        // This avoids two rows with the same id when the default folder is already listed under
        // another name.
        if (folders.any { it.id == defId }) {
            return folders
        }
        return listOf(
            TranslationFolderDto(id = defId, folderName = "Default", wordCount = 0L)
        ) + folders
    }

    /**
     * Delegates wholly to TranslationListCache, which defines what the pair holds.
     */
    private fun folderCountsFromHistoryList(items: List<TranslationHistoryItemDto>): Pair<Map<Long, Int>, Int> =
        TranslationListCache.folderCountsFromHistoryList(items)

}
