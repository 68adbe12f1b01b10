/*
 * Folder creation and renaming here write to the local repository first, refresh the list with
 * loadFolders, and leave server sync to background IO coroutines. createFolder tries the server
 * before saving: if it gets a groupCode back, it saves the folder as SYNCED. Otherwise it saves a
 * plain local folder and starts syncCreatedFolder. updateFolder renames locally, then hands off to
 * syncRenamedFolder or syncNewFolderName, depending on whether the folder already has a groupCode.
 * Failures in either action reach the UI only through the error field of _uiState.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.recordings.SyncStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

// This file is an excerpt of RecordTabViewModel. It covers the search-type lookup helpers
// and the folder create and rename actions, which save locally and then sync in the background.
// Members used here but declared in other parts of the class:
//   private val RECORDING_SEARCH_TYPES: Set<String>
//   private val HISTORY_SEARCH_TYPES: Set<String>
//   fun loadFolders(uid: Int)
//   private fun parseServerTimeToMillis(raw: String?): Long?
class RecordTabViewModel(
    private val context: Context,
    private val _uiState: MutableStateFlow<RecordTabUiState>,
    private val repo: RecordingRepository,
    private val service: Service,
) : ViewModel() {

    fun createFolder(uid: Int, folderName: String, parentId: Long) {
        // A non-positive uid or a blank or whitespace-only name returns silently, with no error
        // shown; otherwise the name is trimmed, so "  Work " is stored as "Work".
        if (uid <= 0 || folderName.isBlank()) return
        val currentUserId = uid
        val normalizedName = folderName.trim()
        viewModelScope.launch {
            try {
                var serverGroupCode: String? = null
                var serverCreatedAt: Long? = null
                
                // 先尝试在服务器创建
                runCatching {
                    // runCatching absorbs any throw from the request, including network failures,
                    // so the outer catch only sees repository or reload failures; a response code
                    // other than 200 also leaves both server values null.
                    handle(
                        service.createFolder(
                            UserFolderCreateReq(
                                filesName = normalizedName,
                                parentFolderId = parentId,
                            ),
                        ),
                    )
                }.onSuccess { resp ->
                    if (resp.code == 200) {
                        serverGroupCode = resp.data?.groupCode
                        // If the server time cannot be parsed this is null and createdAt falls
                        // back to the device clock.
                        serverCreatedAt = parseServerTimeToMillis(resp.data?.createdAt)
                    }
                }
                
                // 无论服务器是否成功，都创建本地文件夹
                val createdAt = serverCreatedAt ?: System.currentTimeMillis()
                // The branch depends only on groupCode: a 200 response with a blank groupCode
                // still takes the local path, and any parsed server time is then unused because
                // repo.createFolder takes no timestamp.
                if (!serverGroupCode.isNullOrBlank()) {
                    // 服务器创建成功，使用完整信息
                    repo.createFolderFromEntity(
                        FolderEntity(
                            normalizedName,
                            currentUserId,
                            false,
                            groupCode = serverGroupCode,
                            syncStatus = SyncStatus.SYNCED,
                            createdAt = createdAt,
                        )
                    )
                } else {
                    // 服务器创建失败或离线，创建本地文件夹，后台同步
                    repo.createFolder(currentUserId, normalizedName)
                }
                Timber.tag("RecordTabViewModel").d("✅ 本地文件夹创建成功: $normalizedName, groupCode=$serverGroupCode")
                
                // 重新加载文件夹列表以显示新文件夹
                loadFolders(currentUserId)
                
                // 如果离线或服务器失败，启动后台同步任务
                if (serverGroupCode.isNullOrBlank()) {
                    // The background sync starts only when no groupCode came back, so a folder the
                    // server already created is not synced a second time.
                    launch(Dispatchers.IO) {
                        syncCreatedFolder(normalizedName, currentUserId)
                    }
                }
            } catch (e: Exception) {
                Timber.tag("RecordTabViewModel").e(e, "%s", "❌ createFolder失败")
                // copy keeps the rest of the UI state and only sets the error.
                _uiState.value = _uiState.value.copy(error = e.message ?: "创建失败")
            }
        }
    }
    
    /**
     * 更新文件夹名称（先保存本地，再同步到服务器）
     */
    fun updateFolder(uid: Int, folderName: String, newName: String) {
        if (uid <= 0 || folderName.isBlank() || newName.isBlank()) return
        viewModelScope.launch {
            try {
                // 先查找文件夹实体
                val folder = repo.listFolders(uid).find { it.name == folderName }
                if (folder == null) {
                    _uiState.value = _uiState.value.copy(error = "文件夹不存在")
                    return@launch
                }
                
                // 先保存到本地
                repo.updateFolderName(uid, folderName, newName)
                Timber.tag("RecordTabViewModel").d("✅ 本地文件夹更新成功: $folderName -> $newName")
                
                // 重新加载文件夹列表以显示更新后的文件夹
                loadFolders(uid)
                
                // 然后同步到服务器（后台）
                if (folder.groupCode != null) {
                    // 如果有 groupCode，调用 API
                    launch(Dispatchers.IO) {
                        syncRenamedFolder(folder, uid, newName, folderName)
                    }
                } else {
                    // 如果没有 groupCode，按新名称同步
                    launch(Dispatchers.IO) {
                        syncNewFolderName(newName, uid)
                    }
                }
            } catch (e: Exception) {
                Timber.tag("RecordTabViewModel").e(e, "%s", "❌ updateFolder失败")
                // Only this exact exception message becomes the localized duplicate-name text;
                // other errors show their raw message or the fallback.
                val msg = if (e is IllegalStateException && e.message == "FOLDER_NAME_ALREADY_EXISTS") {
                    context.getString(com.example.dymestyandroid.R.string.folder_name_already_exists)
                } else {
                    e.message ?: "更新失败"
                }
                _uiState.value = _uiState.value.copy(error = msg)
            }
        }
    }

    companion object {
        /**
         * Any value other than "History" in any letter case selects the recording set, for example
         * "history" gives HISTORY_SEARCH_TYPES and "" gives RECORDING_SEARCH_TYPES.
         */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> = if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES

        /** NULL 或 0 均视为未归属文件夹。 */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean {
            // For example null and 0L return true, while 5L returns false.
            return folderId == null || folderId == 0L
        }
    }
}
