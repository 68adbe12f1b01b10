/*
 * Drives the record tab. When the recording tab is shown, it cancels any history full sync and
 * calls loadFolders. After a short delay, and only if a network is available, it calls refresh.
 * Folder sync runs the repository's server sync off the main thread and records the resulting page
 * state. Recording sync queries the service once per folder and merges the replies by operation
 * id. Each Job field holds at most one live background sync of its kind.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class RecordTabViewModel(
    private val context: Context,
    private val repo: RecordingRepository,
    private val service: Service
) : ViewModel() {

    companion object {
        /** 文件夹 id 为空或为 0（根目录/未分配）时返回 true */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == 0L

        /** 根据 subTab 返回允许的搜索类型集合 */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> {
            // Only "History" in any letter case selects the history types; every other subTab,
            // including an empty one, gets the recording types.
            return if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES
        }
    }

    private val _uiState = MutableStateFlow(RecordTabUiState())
    /** 历史子页后台全量拉取，只取消本 Job，不影响文件夹刷新等 */
    private var translationHistoryFullSyncJob: Job? = null
    /** 语音 Tab：仅后台拉取云端最新库，由 [onRecordingTabShown] 触发 */
    private var recordingTabCloudSyncJob: Job? = null

    /**
     * 从服务器同步文件夹到本地。
     */
    private suspend fun syncFoldersFromServer(uid: Int) {
        try {
            // The page size is read from the current state on the calling thread before switching
            // to IO.
            val pageSize = _uiState.value.folderPageSize
            val result = withContext(Dispatchers.IO) {
                repo.syncFoldersFromServer(uid, pageSize)
            }
            Timber.tag("RecordTabViewModel").d("syncFoldersFromServer done uid=$uid lastPage=${result.lastPageNum} synced=${result.syncedFolderCount}")
            // Stores the last page number the repository reports and marks that no more folder
            // pages remain.
            _uiState.value = _uiState.value.copy(folderPageNum = result.lastPageNum, folderHasMore = false)
        } catch (e: Exception) {
            Timber.tag("RecordTabViewModel").e(e, "%s", "同步文件夹失败")
        }
    }

    /**
     * 语音 Tab 进入时：先加载文件夹，延迟 350ms 后在有网络时后台刷新云端数据。
     */
    fun onRecordingTabShown(uid: Int) {
        if (uid <= 0) return
        // Entering the recording tab stops a running history full sync so it does not keep
        // fetching in the background.
        translationHistoryFullSyncJob?.cancel()
        translationHistoryFullSyncJob = null

        loadFolders(uid)
        // Cancelling the previous job means two calls 100ms apart run refresh only once, 350ms
        // after the second call.
        recordingTabCloudSyncJob?.cancel()
        recordingTabCloudSyncJob = viewModelScope.launch {
            delay(350L)
            if (!NetworkUtils.isNetworkAvailable(context)) return@launch
            refresh(uid)
        }
    }

    /**
     * 按文件夹分别请求 [Service.files]，
     * 将所有文件夹返回的数据合并去重成云端列表快照；任一文件夹请求失败时返回 null。
     */
    private suspend fun syncRecordingsByFolders(uid: Int): List<CloudItem>? = withContext(Dispatchers.IO) {
        val folders = repo.listFolders(uid)
        // A folder's trimmed groupCode is used when it is not blank. Otherwise a folder named
        // "Default" in any case maps to "Default", and all other folders are skipped.
        val targets = folders.mapNotNull { folder ->
            val group = folder.groupCode?.trim()?.takeIf { it.isNotBlank() }
                ?: "Default".takeIf { folder.name.equals("Default", ignoreCase = true) }
                ?: return@mapNotNull null
            RecordingSyncFolderTarget(
                folderName = folder.name,
                groupCode = group
            )
        }.ifEmpty {
            listOf(
                RecordingSyncFolderTarget(
                    folderName = "Default",
                    groupCode = "Default"
                )
            )
        }

        // A repeated operationId replaces the stored value but keeps its first position in the
        // merged list.
        val mergedByOperationId = linkedMapOf<String, CloudItem>()
        for ((folderName, groupCode) in targets) {
            val rawList = try {
                val response = service.files(toCity = uid, folder = groupCode)
                handle(response).data.orEmpty()
            } catch (t: Throwable) {
                Timber.tag("RecordTabViewModel").e(
                    t, "%s",
                    "❌ 拉取文件夹文件失败: folder=$folderName, groupCode=$groupCode"
                )
                // One failed folder discards everything, so callers never get a partial snapshot.
                return@withContext null
            }
            val mapped = mapCloudItems(rawList)
            Timber.tag("RecordTabViewModel").d(
                "files resp by folder: folder=$folderName, groupCode=$groupCode, size=${mapped.size}"
            )
            mapped.forEach { mergedByOperationId[it.operationId] = it }
        }
        mergedByOperationId.values.toList()
    }

}
