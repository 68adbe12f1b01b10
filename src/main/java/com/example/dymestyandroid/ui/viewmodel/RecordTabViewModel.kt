/*
 * Keeps the state of a tab with Recording and History sub-tabs in one StateFlow, and every action
 * replaces it with a copy so fields it does not touch survive. The query and search-type setters
 * feed searchRemote, which checks the query locally, runs the server search on the IO dispatcher,
 * and drops the result if the query changed in the meantime. Switching sub-tabs keeps the search
 * type inside that tab's allowed set. Folder and count loading run in viewModelScope behind a
 * positive-uid guard, and the stored jobs are cancelled in onCleared.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.sync.SyncService
import com.example.dymestyandroid.ui.trimHistorySearchHitsForUi
import com.google.gson.Gson
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.delay
import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.data.recordings.FolderEntity
import com.example.dymestyandroid.data.recordings.SyncStatus
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationDefaultFolderBootstrap
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.TranslationFolderListReq
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import com.example.dymestyandroid.api.TranslationFolderCreateReq
import com.example.dymestyandroid.api.TranslationFolderUpdateReq
import com.example.dymestyandroid.api.TranslationBatchRemoveReq
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.AudioUploadRecordListDTO
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.syncSummaryLanguageFromCloud
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

internal const val TRANSLATION_HISTORY_SYNC_TAG = "TranslationHistorySync"

class RecordTabViewModel(internal val context: Context) : ViewModel() {
    companion object {
        const val SUB_TAB_HISTORY = "History"
        const val SUB_TAB_RECORDING = "Recording"


        /**
         * 录音子页使用的搜索类型集合。
         */
        private val RECORDING_SEARCH_TYPES = setOf("ALL", "FILENAME", "TRANSCRIPT", "SUMMARY")

        /**
         * 翻译历史子页使用的搜索类型集合。
         */
        private val HISTORY_SEARCH_TYPES = setOf("ALL", "FILENAME", "TRANSLATED_TEXT", "SUMMARY_CONTENT")

        /**
         * Only "History" in any letter case selects the history set; every other string, including
         * an empty one, gets the recording set.
         */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> =
            if (subTab.equals(SUB_TAB_HISTORY, ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES

        const val TRANSLATION_FOLDER_PAGE_SIZE = 20
        const val TRANSLATION_HISTORY_UNASSIGNED_FOLDER_ID = -2L

        /** folderId 为 null 或 0 时视为根目录的默认/未分配 */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == 0L

        private const val TRANSLATION_HISTORY_ROOT_REMOTE_ID = 0L
    }

    /**
     * Writers always copy the current value, so fields set by one action, such as folders or
     * search results, are never reset by another.
     */
    internal val _uiState = MutableStateFlow(RecordTabUiState())
    val uiState: StateFlow<RecordTabUiState> = _uiState.asStateFlow()

    internal val repo = RecordingRepository(context)

    /**
     * Built once per view model and shared by every page request.
     */
    internal val service = ApiProvider.getService()
    internal val syncService = SyncService(context)
    internal val gson = Gson()


    /**
     * The search job is kept so that each new searchRemote call can cancel the one still running.
     */
    private var contentSearchJob: Job? = null

    /** 语音 Tab：仅后台拉取云端最新库，由 [onRecordingTabShown] 触发 */
    private var recordingTabCloudSyncJob: Job? = null

    /** 历史子页后台全量拉取，只取消本 Job，不影响文件夹刷新等 */
    private var translationHistoryFullSyncJob: Job? = null

    override fun onCleared() {
        super.onCleared()
        recordingTabCloudSyncJob?.cancel()
        translationHistoryFullSyncJob?.cancel()
        contentSearchJob?.cancel()
    }

    fun onSearchQueryChanged(query: String) {
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun onSearchTypeChanged(type: String) {
        // Locale.US keeps the uppercasing fixed regardless of the device language, so "summary"
        // always becomes "SUMMARY" and can match the sets above.
        _uiState.value = _uiState.value.copy(remoteSearchType = type.uppercase(Locale.US))
    }

    /** 切换 Recording / History 子标签，并把搜索类型约束在该子标签允许的范围内 */
    fun onSubTabChanged(tab: String) {
        // Any tab value other than History maps to Recording, so "history" gives History and "foo"
        // gives Recording.
        val sub = if (tab.equals(SUB_TAB_HISTORY, ignoreCase = true)) SUB_TAB_HISTORY else SUB_TAB_RECORDING
        val cur = _uiState.value
        // Returning early keeps the current search type when the tab does not actually change.
        if (cur.selectedSubTab == sub) return
        val allowed = allowedSearchTypesForSubTab(sub)
        var newSearchType = cur.remoteSearchType.uppercase(Locale.US)
        // A type missing from the new tab's set falls back to ALL: moving from Recording to
        // History, TRANSCRIPT and SUMMARY both become ALL, while FILENAME stays.
        if (allowed.none { it.equals(newSearchType, ignoreCase = true) }) {
            newSearchType = "ALL"
        }
        _uiState.value = cur.copy(
            selectedSubTab = sub,
            remoteSearchType = newSearchType
        )
    }

    /** 调用服务器内容搜索；查询在请求期间被改动时丢弃结果 */
    fun searchRemote(module: String) {
        contentSearchJob?.cancel()
        contentSearchJob = viewModelScope.launch {
            // The query is read and trimmed inside the coroutine, and the same trimmed value is
            // compared again once the request returns.
            val query = _uiState.value.searchQuery.trim()
            // A null result list means no search was made, while an empty list means a search ran
            // and found nothing.
            if (query.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    remoteHits = null,
                    remoteSearchLoading = false,
                    remoteSearchError = null
                )
                return@launch
            }
            // A query longer than 128 characters is rejected locally with a message, and no
            // request is sent.
            if (query.length > 128) {
                _uiState.value = _uiState.value.copy(
                    remoteHits = emptyList(),
                    remoteSearchLoading = false,
                    remoteSearchError = context.getString(R.string.search_keyword_too_long)
                )
                return@launch
            }
            _uiState.value = _uiState.value.copy(remoteSearchLoading = true, remoteSearchError = null)
            try {
                val result = withContext(Dispatchers.IO) {
                    searchRemoteOutcome(module, query)
                }
                // If this job was cancelled while the IO call ran, this throws, so a replaced
                // search never writes its result.
                ensureActive()
                // If the query was edited during the request, the result belongs to an old query,
                // so only the spinner is cleared.
                if (_uiState.value.searchQuery.trim() != query) {
                    _uiState.value = _uiState.value.copy(remoteSearchLoading = false)
                    return@launch
                }
                if (result.succeeded) {
                    val slim = trimHistorySearchHitsForUi(result.hits)
                    _uiState.value = _uiState.value.copy(
                        remoteHits = slim,
                        remoteSearchLoading = false,
                        remoteSearchError = null
                    )
                } else {
                    // When the outcome carries no error message, a generic request-failed text is
                    // shown instead.
                    _uiState.value = _uiState.value.copy(
                        remoteHits = emptyList(),
                        remoteSearchLoading = false,
                        remoteSearchError = result.errorMessage
                            ?: context.getString(R.string.common_request_failed)
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not handled as a failed request that
                // would show an error.
                throw e
            } catch (e: Exception) {
                // The error is shown only while the query still matches the one that failed.
                if (_uiState.value.searchQuery.trim() == query) {
                    _uiState.value = _uiState.value.copy(
                        remoteHits = emptyList(),
                        remoteSearchLoading = false,
                        remoteSearchError = context.getString(R.string.common_request_failed)
                    )
                } else {
                    _uiState.value = _uiState.value.copy(remoteSearchLoading = false)
                }
            }
        }
    }

    // ========== 数据加载 ==========

    /**
     * 加载文件夹：uid 无效时跳过；本地尚无文件夹时标记为加载中，再在协程中加载。
     */
    fun loadFolders(uid: Int) {
        if (uid <= 0) {
            Timber.tag("RecordTabViewModel").w("⚠️ loadFolders跳过: uid无效=$uid")
            return
        }
        // The spinner shows only when no folders are loaded yet, so a reload keeps the current
        // list visible.
        _uiState.value = _uiState.value.copy(loading = _uiState.value.folders.isEmpty(), error = null)
        viewModelScope.launch {
            LoadFoldersAction(uid, this@RecordTabViewModel)()
        }
    }

    // ========== 录音数刷新 ==========

    /** 仅从本地刷新文件夹与录音数 */
    fun refreshRecordingCountsLocal(uid: Int) {
        if (uid <= 0) return
        viewModelScope.launch {
            try {
                // Both reads run off the main thread, one after the other; if either throws, the
                // state stays unchanged and the error is only logged.
                val folders = withContext(Dispatchers.IO) { listFoldersForCounts(this@RecordTabViewModel, uid) }
                val counts = withContext(Dispatchers.IO) { loadFolderCounts(this@RecordTabViewModel, uid) }
                // 用copy而非 =，避免覆盖其他UI状态（如isLoading、errorMessage）
                _uiState.value = _uiState.value.copy(folders = folders, counts = counts)
            } catch (e: Exception) {
                Timber.tag("RecordTabViewModel").e(e, "%s", "refreshRecordingCountsLocal failed uid=$uid")
            }
        }
    }

    /*
     * Keeps the record tab's UI state in step with local translation history and with the cloud
     * catalog. Every path writes into the shared _uiState flow passed in by the caller, and copies the
     * current value so that fields it does not touch are kept. Both refresh and
     * syncCloudCatalogIfOnline fetch folders first, then fetch recordings folder by folder. They pass
     * those recordings to syncNow on the IO dispatcher only when the fetch returned a complete list.
     */


    /**
     * Home 角标：仅读本地 [loadTranslationHistory] 统计文件夹覆盖条数，不依赖 /api/records。
     */
    fun refreshTranslationCountsLocal(uid: Int) {
        // A uid of zero or below returns at once, with no log and no coroutine started.
        if (uid <= 0) return
        viewModelScope.launch {
            refreshTranslationCountsLocalSuspend(uid)
        }
    }

    private suspend fun refreshTranslationCountsLocalSuspend(uid: Int) {
        try {
            val appCtx = context.applicationContext
            // The history is read on the IO dispatcher using the application context, then counted
            // per folder and in total back on the calling dispatcher.
            val list = withContext(Dispatchers.IO) { loadCachedFullHistories(appCtx, uid.toLong()) }
            val (perFolder, total) = folderCountsFromHistoryList(list)
            _uiState.value = _uiState.value.copy(
                translationHistoryCountByFolderId = perFolder,
                translationHistoryNullFolderCount = total
            )
        } catch (e: Exception) {
            // A failure is only logged, so the earlier counts stay in the state.
            Timber.tag("RecordTabViewModel").e(e, "refreshTranslationCountsLocal failed uid=$uid")
        }
    }

    fun refresh(uid: Int) {
        if (uid <= 0) {
            Timber.tag("RecordTabViewModel").w("⚠️ refresh跳过: uid无效=$uid")
            return
        }
        // isLoading is set before the coroutine starts so the UI shows loading at once; the
        // finally block always clears it, whether the work succeeds or fails.
        _uiState.value = _uiState.value.copy(loading = true)

        viewModelScope.launch {
            try {
                // ✅ 拉取云端 folders
                syncFoldersFromServer(uid)
                // ✅ 按文件夹拉取云端录音作为主数据源；拉取不完整时为 null
                val cloud = syncRecordingsByFolders(uid)
                // A null result means the recordings fetch was incomplete, so syncNow is skipped
                // rather than run against a partial list.
                val cloudOk = cloud != null
                if (cloudOk) {
                    Timber.tag("RecordTabViewModel").d("cloud merged size=${cloud?.size}")
                    withContext(Dispatchers.IO) {
                        syncNow(uid = uid, repo = repo, cloud = cloud!!)
                    }
                } else {
                    Timber.tag("RecordTabViewModel")
                        .w("⚠️ 跳过 syncNow：files 未完整拉取（如 502），避免误删云端占位 uid=$uid")
                }
                // Folders are reloaded whether or not syncNow ran.
                loadFolders(uid)
            } catch (e: Exception) {
                Timber.tag("RecordTabViewModel").e(e, "❌ refresh失败")
                // When the exception has no message, a fixed fallback text is stored as the error.
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    error = e.message ?: "刷新失败"
                )
            } finally {
                _uiState.value = _uiState.value.copy(loading = false)
            }
        }
    }

    /**
     * 仅在联网时从云端拉文件夹与录音并 [syncNow]。不设置列表 loading。
     */
    suspend fun syncCloudCatalogIfOnline(uid: Int) {
        if (uid <= 0) return
        // When offline it returns early and leaves the state untouched.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Timber.tag("RecordTabViewModel").d("syncCloudCatalogIfOnline skipped: offline uid=$uid")
            return
        }
        try {
            syncFoldersFromServer(uid)
            val cloud = syncRecordingsByFolders(uid)
            if (cloud == null) {
                Timber.tag("RecordTabViewModel")
                    .w("syncCloudCatalogIfOnline: skip syncNow (files incomplete) uid=$uid")
                return
            }
            Timber.tag("RecordTabViewModel").d("syncCloudCatalogIfOnline merged cloud size=${cloud.size}")
            withContext(Dispatchers.IO) { syncNow(uid, repo, cloud) }
        } catch (e: Exception) {
            // Unlike refresh, this path never changes isLoading or error; failures are only
            // logged.
            Timber.tag("RecordTabViewModel").e(e, "syncCloudCatalogIfOnline failed uid=$uid")
        }
    }

    /*
     * Drives the record tab. When the recording tab is shown, it cancels any history full sync and
     * calls loadFolders. After a short delay, and only if a network is available, it calls refresh.
     * Folder sync runs the repository's server sync off the main thread and records the resulting page
     * state. Recording sync queries the service once per folder and merges the replies by operation
     * id. Each Job field holds at most one live background sync of its kind.
     */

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
                name = folder.name,
                groupCode = group
            )
        }.ifEmpty {
            listOf(
                RecordingSyncFolderTarget(
                    name = "Default",
                    groupCode = "Default"
                )
            )
        }

        // A repeated operationId replaces the stored value but keeps its first position in the
        // merged list.
        val mergedByOperationId = linkedMapOf<String, CloudItem>()
        for ((folderName, groupCode) in targets) {
            val rawList = try {
                val response = service.files(uid = uid, groupCode = groupCode)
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

    /*
     * Folder creation and renaming here write to the local repository first, refresh the list with
     * loadFolders, and leave server sync to background IO coroutines. createFolder tries the server
     * before saving: if it gets a groupCode back, it saves the folder as SYNCED. Otherwise it saves a
     * plain local folder and starts syncCreatedFolder. updateFolder renames locally, then hands off to
     * syncRenamedFolder or syncNewFolderName, depending on whether the folder already has a groupCode.
     * Failures in either action reach the UI only through the error field of _uiState.
     */
    // This file is an excerpt of RecordTabViewModel. It covers the search-type lookup helpers
    // and the folder create and rename actions, which save locally and then sync in the background.
    // Members used here but declared in other parts of the class:
    //   private val RECORDING_SEARCH_TYPES: Set<String>
    //   private val HISTORY_SEARCH_TYPES: Set<String>
    //   fun loadFolders(uid: Int)
    //   private fun parseServerTimeToMillis(raw: String?): Long?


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
                                groupName = normalizedName,
                                parentId = parentId,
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
                            serverCreatedAt = createdAt,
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
                        createFolderOnSync(normalizedName, currentUserId)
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
                        updateFolderOnServer(folder, uid, newName, folderName)
                    }
                } else {
                    // 如果没有 groupCode，按新名称同步
                    launch(Dispatchers.IO) {
                        createFolderOnSync(newName, uid)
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

    /*
     * Holds the record tab's UI state in a MutableStateFlow and changes it from coroutines in
     * viewModelScope, mostly to record errors for the screen. Folder removal looks the folder up
     * through the repository and checks that it is empty. It then deletes the folder locally, calls
     * loadFolders, and starts a background IO job for the remote copy only when the folder has a
     * groupCode. The translation helpers get the signed-in user id and match a folder list against the
     * stored default folder id, either dropping duplicate "Default" rows or adding a placeholder at
     * the front.
     */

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
                        removeFolderRemote(this@RecordTabViewModel, entity, folderName)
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
        return TranslationDefaultFolderBootstrap.ensureDefaultFolderServerId(context.applicationContext, uid.toLong()) != null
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
            TranslationListCache.loadDefaultFolderId(appCtx, uidL)
        } ?: return folders
        // This avoids two rows with the same id when the default folder is already listed under
        // another name.
        if (folders.any { it.id == defId }) {
            return folders
        }
        return listOf(
            TranslationFolderDto(id = defId, folderName = "Default")
        ) + folders
    }

    /**
     * Delegates wholly to TranslationListCache, which defines what the pair holds.
     */
    internal fun folderCountsFromHistoryList(items: List<TranslationHistoryItemDto>): Pair<Map<Long, Int>, Int> =
        TranslationListCache.folderCountsFromHistoryList(items)

    /*
     * Loads translation history for a record tab through Service and summarizes it by folder.
     * fetchTranslationHistoryPage requests one page on the IO dispatcher and returns null on failure.
     * aggregateTranslationHistoryAllPagesRemote takes the first page and walks the later pages in
     * order, adding each batch to one list and to per-folder counts. The result is returned as a
     * TranslationHistoryRemoteAggregate. loadTranslationHistoryTab is the public entry point and runs
     * the load in viewModelScope.
     */

    // ── Data loading ──────────────────────────────────────────────────────────

    private suspend fun fetchTranslationHistoryPage(
        pageNum: Int,
        pageSize: Int
    ): List<TranslationHistoryItemDto>? {
        val resp = withContext(Dispatchers.IO) {
            // A thrown exception becomes null here, so a network failure and an error code both
            // end up as a null return.
            runCatching { service.listTranslationHistories(TranslationHistoryListReq(pageNum, pageSize, null)).handle() }.getOrNull()
        } ?: return null
        // A non-200 code returns null rather than an empty list, which lets callers tell a failure
        // apart from a page with no rows.
        if (resp.code != 200) return null
        // A response with no data or no records counts as an empty page, and the paging loops stop
        // on an empty page.
        return resp.data?.records ?: emptyList()
    }

    /**
     * Pages through translation history after the first page (up to page 500), collecting every row
     * and counting rows per folder; rows without a folder are counted separately.
     */
    internal suspend fun aggregateTranslationHistoryAllPagesRemote(
        firstPageRecords: List<TranslationHistoryItemDto>,
        totalHint: Long,
        requestedPageSize: Int,
    ): TranslationHistoryRemoteAggregate {
        val counts = mutableMapOf<Long, Int>()
        var noFolder = 0
        val all = ArrayList<TranslationHistoryItemDto>(maxOf(firstPageRecords.size, requestedPageSize))

        fun consume(batch: List<TranslationHistoryItemDto>) {
            all.addAll(batch)
            for (rec in batch) {
                val fid = rec.folderId
                // This uses the same null-or-0 rule as
                // isTranslationHistoryRootDefaultOrUnassigned.
                if (fid == null || fid == 0L) noFolder++
                else counts[fid] = (counts[fid] ?: 0) + 1
            }
        }

        consume(firstPageRecords)
        if (firstPageRecords.isEmpty()) return TranslationHistoryRemoteAggregate(counts.toMap(), noFolder, all.toList())

        if (totalHint > 0) {
            var loaded = firstPageRecords.size
            var p = 2
            // Example with a total of 45 and a page size of 20: page 1 loads 20 rows, page 2
            // brings it to 40, and page 3 returns 5. That short batch triggers the break, so 45
            // rows are collected after three requests.
            while (loaded < totalHint && p <= 500) {
                val batch = fetchTranslationHistoryPage(p, requestedPageSize) ?: break
                if (batch.isEmpty()) break
                consume(batch)
                loaded += batch.size
                if (batch.size < requestedPageSize) break
                p++
            }
        } else {
            // No total known: keep fetching while pages come back full.
            var p = 2
            // This condition reads only the first page, so once entered the loop ends through a
            // break or the page-500 cap.
            while (firstPageRecords.size >= requestedPageSize && p <= 500) {
                val batch = fetchTranslationHistoryPage(p, requestedPageSize) ?: break
                if (batch.isEmpty()) break
                consume(batch)
                if (batch.size < requestedPageSize) break
                p++
            }
        }
        // toMap and toList return copies, so the caller never holds the mutable builders.
        return TranslationHistoryRemoteAggregate(counts.toMap(), noFolder, all.toList())
    }

    fun loadTranslationHistoryTab(uid: Int) {
        // A non-positive uid launches nothing.
        if (uid <= 0) return
        viewModelScope.launch { loadTranslationHistoryTabSuspend(uid) }
    }

    /*
     * Loads every translation folder through the paged list request and returns the folders, a success
     * flag and an optional server message as a Triple. Only the first page can make the result a
     * failure. Later pages are fetched one at a time on the IO dispatcher, up to page 200, and any
     * failure there just stops paging and keeps what was already collected.
     */

    /**
     * 拉取文件夹列表（逐页请求，最多到第 200 页）。
     */
    suspend fun fetchTranslationFoldersAllPages(pageSize: Int): Triple<List<TranslationFolderDto>, Boolean, String?> {
        // Any exception from the request or from handle() becomes null, which yields an empty
        // failure result with no message.
        val first = withContext(Dispatchers.IO) {
            kotlin.runCatching {
                service.listTranslationFolders(TranslationFolderListReq(1, pageSize)).handle()
            }.getOrNull()
        } ?: return Triple(emptyList(), false, null)
        if (first.code != 200) {
            // A blank server message is returned as null.
            return Triple(emptyList(), false, first.message.takeIf { it.isNotBlank() })
        }
        val firstData = first.data
        val firstRecords = firstData?.records ?: emptyList()
        val totalFromServer = firstData?.total ?: 0L
        val all = ArrayList<TranslationFolderDto>(maxOf(firstRecords.size, pageSize))
        all.addAll(firstRecords)
        // An empty first page counts as success with no folders, whatever total says.
        if (firstRecords.isEmpty()) return Triple(all, true, null)

        // total 未知时，只要上一页是满页就继续请求下一页。
        if (totalFromServer <= 0L) {
            // When total is unknown, a first page shorter than pageSize is taken as the only page.
            if (firstRecords.size >= pageSize) {
                var page = 2
                while (page <= 200) {
                    val resp = withContext(Dispatchers.IO) {
                        kotlin.runCatching {
                            service.listTranslationFolders(TranslationFolderListReq(page, pageSize)).handle()
                        }.getOrNull()
                    } ?: break
                    if (resp.code != 200) break
                    val list = resp.data?.records ?: emptyList()
                    if (list.isEmpty()) break
                    all.addAll(list)
                    if (list.size < pageSize) break
                    page++
                }
            }
            return Triple(all, true, null)
        }

        var collected = firstRecords.size
        // Example: total 45 and pageSize 20 give page 1 with 20 and page 2 with 20, so collected
        // is 40. Page 3 brings 5, which is short, so the loop stops with all 45.
        if (collected < totalFromServer) {
            var page = 2
            while (page <= 200) {
                val resp = withContext(Dispatchers.IO) {
                    kotlin.runCatching {
                        service.listTranslationFolders(TranslationFolderListReq(page, pageSize)).handle()
                    }.getOrNull()
                } ?: break
                if (resp.code != 200) break
                val list = resp.data?.records ?: emptyList()
                if (list.isEmpty()) break
                all.addAll(list)
                collected += list.size
                if (list.size < pageSize) break
                page++
                if (collected >= totalFromServer) break
            }
        }
        // Still reports success when a later page failed, so the list may be partial.
        return Triple(all, true, null)
    }

    /*
     * Loads the translation-history tab for one user by showing cached folders and histories first,
     * then fetching folders, the first history page and a Default-folder check in parallel on the IO
     * dispatcher. Remote results are merged with the cache. A full multi-page history sync runs either
     * inline or in a background job held in translationHistoryFullSyncJob. The folder list is then
     * patched so that a Default row exists where possible. All state reaches the UI through the single
     * _uiState flow, which is updated by copying, and the final folders are written back to the cache,
     * along with the histories when they were fully synced inline.
     */

    /**
     * Runs in stages: cached state, then parallel remote fetches, then history merging, then
     * folder repair, then one final state update and a cache write. The user id is widened to Long
     * for the cache calls.
     */
    private suspend fun loadTranslationHistoryTabSuspend(uid: Int) {
        val app = context.applicationContext
        val uidL = uid.toLong()
        // Cancelling first keeps at most one full sync alive, so an older job cannot overwrite the
        // state this call is about to build.
        translationHistoryFullSyncJob?.cancel()
        translationHistoryFullSyncJob = null
        _uiState.value = _uiState.value.copy(
            error = null
        )
        // The raw cached folder list is kept separately because the merge step below falls back to
        // it when the server returns an empty list.
        val cachedRaw = withContext(Dispatchers.IO) { TranslationListCache.loadFolders(app, uidL) }
        val cachedHist = withContext(Dispatchers.IO) { TranslationListCache.loadHistories(app, uidL) }
        val (cachedCounts, cachedServerTotal) = folderCountsFromHistoryList(cachedHist)
        val cached = translationFoldersSnapshotWithDefaultPlaceholder(app, uidL, cachedRaw)
        // Loading flags are true only when the cache had nothing to show, so cached content
        // appears without a spinner while the network runs.
        _uiState.value = _uiState.value.copy(
            translationFolders = cached,
            translationFolderLoading = cached.isEmpty(),
            translationHistories = cachedHist,
            translationHistoryLoading = cachedHist.isEmpty(),
            translationHistoryCountByFolderId = cachedCounts,
            translationHistoryNullFolderCount = cachedServerTotal
        )
        // The three requests run concurrently inside coroutineScope, so a failure in any of them
        // cancels the others and propagates out of this method. The block returns only the folder
        // and history results, after the Default check has also finished.
        val (foldersResult, historyResponse) = coroutineScope {
            val ensure = async(Dispatchers.IO) { ensureTranslationDefaultFolderExists(uid) }
            val folders = async(Dispatchers.IO) { fetchTranslationFoldersAllPages(TRANSLATION_FOLDER_PAGE_SIZE) }
            val histories = async(Dispatchers.IO) {
                // A failed request gives null, which the checks below read as a network error.
                runCatching {
                    service.listTranslationHistories(
                        TranslationHistoryListReq(pageNum = 1, pageSize = 20, folderId = null)
                    ).handle()
                }.getOrNull()
            }
            val fr = folders.await() to histories.await()
            ensure.await()
            fr
        }
        val (folders, folderRequest, folderMsg) = foldersResult
        val folderApiOk = folderRequest
        val historyApiOk = historyResponse != null && historyResponse.code == 200

        // Successful non-empty remote folders win. A successful but empty response falls back to
        // the raw cache. A failed request keeps whatever the UI already shows, which is the
        // placeholder snapshot set above.
        var mergedFolders = when {
            folderApiOk && folders.isNotEmpty() -> folders
            folderApiOk -> cachedRaw
            else -> _uiState.value.translationFolders
        }
        // 本次是否已同步拉全远端历史（写缓存时使用）
        var historiesAuthoritative = false
        // Set by the background full sync once it has published, so the final publish keeps it.
        var fullSyncResult: Triple<List<TranslationHistoryItemDto>, Map<Long, Int>, Int>? = null
        val merged: Triple<List<TranslationHistoryItemDto>, Map<Long, Int>, Int> = if (!historyApiOk) {
            val cachedMeta = folderCountsFromHistoryList(cachedHist)
            Triple(cachedHist, cachedMeta.first, cachedMeta.second)
        } else {
            // historyApiOk already guarantees a non-null response with code 200.
            val firstPage = historyResponse!!.data?.records.orEmpty()
            val serverTotal = historyResponse.data?.total ?: 0L
            val firstPageMerged = TranslationListCache.mergeHistoriesRemoteFullPreferOnline(cachedHist, firstPage)
            val firstPageMeta = folderCountsFromHistoryList(firstPageMerged)
            // Example: a 20-record first page with total 45 gives true, and so does a total of 0
            // or less. A total of 20, or a page of only 12 records, gives false.
            val hasMore =
                firstPage.size >= 20 && (serverTotal <= 0L || serverTotal > firstPage.size.toLong())
            // When hasMore is false, all pages are aggregated inline and the result replaces the
            // cache as authoritative. Otherwise the aggregation moves to a background job and this
            // call returns the first-page merge.
            if (!hasMore) {
                val ag =
                    aggregateTranslationHistoryAllPagesRemote(
                        firstPageRecords = firstPage,
                        totalHint = serverTotal,
                        requestedPageSize = 20
                    )
                val authoritative = TranslationListCache.replaceHistoriesWithRemoteAuthority(cachedHist, ag.allRemoteRecords)
                historiesAuthoritative = true
                val authoritativeMeta = folderCountsFromHistoryList(authoritative)
                Triple(authoritative, authoritativeMeta.first, authoritativeMeta.second)
            } else {
                translationHistoryFullSyncJob =
                    viewModelScope.launch {
                        try {
                            val ag =
                                aggregateTranslationHistoryAllPagesRemote(
                                    firstPageRecords = firstPage,
                                    totalHint = serverTotal,
                                    requestedPageSize = 20
                                )
                            // Skips publishing if the job was cancelled during aggregation, for
                            // example by a newer load.
                            if (!isActive) return@launch
                            val authoritative = TranslationListCache.replaceHistoriesWithRemoteAuthority(cachedHist, ag.allRemoteRecords)
                            val authoritativeMeta = folderCountsFromHistoryList(authoritative)
                            _uiState.value = _uiState.value.copy(
                                translationHistories = authoritative,
                                translationHistoryCountByFolderId = authoritativeMeta.first,
                                translationHistoryNullFolderCount = authoritativeMeta.second
                            )
                            fullSyncResult = Triple(authoritative, authoritativeMeta.first, authoritativeMeta.second)
                            withContext(Dispatchers.IO) {
                                TranslationListCache.saveHistories(app, uidL, authoritative)
                            }
                        } catch (e: CancellationException) {
                            // Rethrows cancellation so the generic catch below does not swallow it
                            // and the job ends as cancelled.
                            throw e
                        } catch (e: Exception) {
                            Timber.tag("RecordTabViewModel").e(e, "%s", "translation history full sync failed uid=$uid")
                        }
                    }
                // The first-page merge is shown immediately; the background job later replaces
                // histories, counts and total when it completes.
                Triple(firstPageMerged, firstPageMeta.first, firstPageMeta.second)
            }
        }
        val mergedHist = merged.first

        // Error priority: a folder failure message comes first, then a null history response
        // mapped to the network-error string, then the server message. A blank message yields
        // null.
        val historyErrMsg: String? = when {
            !folderApiOk -> folderMsg?.takeIf { it.isNotBlank() }
            historyResponse == null -> app.getString(R.string.error_network_error)
            !historyApiOk -> historyResponse.message?.takeIf { it.isNotBlank() }
            else -> null
        }
        if (historyApiOk) {
            val data = historyResponse!!.data
            // Logs at most five id and folderId pairs as a sample.
            val sample = mergedHist.take(5).joinToString { "${it.id}(folderId=${it.folderId})" }
            Timber.tag(tag = "TranslationHistorySync").d(
                "[history/list] 来源=RecordTab.loadTranslationHistoryTab uid=$uid folderId=null records=${mergedHist.size} total=${data?.total ?: -1L} pageNum=${data?.current ?: -1} sample=[$sample]"
            )
        } else if (historyResponse != null) {
            Timber.tag(tag = "TranslationHistorySync").w(
                "[history/list] 来源=RecordTab.loadTranslationHistoryTab uid=$uid 失败 code=${historyResponse.code} msg=${historyResponse.message}"
            )
        }

        // folder/list 成功但其中没有 Default 时，先确保服务端存在 Default，再重拉 folder/list。
        if (folderApiOk) {
            // Default is matched by name ignoring case, for example "default" or "DEFAULT".
            val hasDefault = mergedFolders.any { it.folderName.equals("Default", ignoreCase = true) }
            if (!hasDefault) {
                ensureTranslationDefaultFolderExists(uid)

                // 刷新后立即重拉 folder/list，确保 ensure 创建/恢复后的稳定 Default folderId 能被 UI 直接命中
                val refreshedFolders = fetchTranslationFoldersAllPages(TRANSLATION_FOLDER_PAGE_SIZE)
                // The refreshed list is used only when the request succeeded and returned rows;
                // otherwise the earlier merge stays.
                if (refreshedFolders.second && refreshedFolders.first.isNotEmpty()) {
                    mergedFolders = refreshedFolders.first
                }
            }
        }

        // 仍无 Default 文件夹时，用本地记录的 Default folderId 在最前面补一行
        val hasResolvedDefaultFolder =
            mergedFolders.any { it.folderName.equals("Default", ignoreCase = true) }
        if (!hasResolvedDefaultFolder) {
            // The locally remembered Default id is placed first as a zero-count row.
            val resolved = withContext(Dispatchers.IO) { TranslationListCache.loadDefaultFolderId(app, uidL) }
            if (resolved != null) {
                mergedFolders = listOf(
                    TranslationFolderDto(resolved, null, "Default", 0L, null, null)
                ) + mergedFolders
            }
        }

        // 没有任何文件夹但有历史时，按历史的 folderId 合成文件夹行；根目录/未归档历史补 Default 或 -2 占位
        if (mergedFolders.isEmpty() && mergedHist.isNotEmpty()) {
            val snapshotDefaultId: Long? = withContext(Dispatchers.IO) {
                TranslationListCache.loadDefaultFolderId(app, uidL)
            }
            // Id of the synthetic unassigned row, used only when no Default id can be resolved.
            val synthUnassignedId = TRANSLATION_HISTORY_UNASSIGNED_FOLDER_ID
            val nativeBlocks = mutableMapOf<Long, TranslationFolderDto>()
            for (h in mergedHist) {
                val fid = h.folderId
                // Builds one row per distinct folderId; null and 0 are skipped because they count
                // as root or unassigned.
                if (fid != null && fid != 0L && !nativeBlocks.containsKey(fid)) {
                    val folderName = if (snapshotDefaultId != null && fid == snapshotDefaultId) {
                        "Default"
                    } else {
                        app.getString(R.string.translation_history_unknown_folder_name, fid)
                    }
                    nativeBlocks[fid] = TranslationFolderDto(fid, null, folderName, 0L, null, null)
                }
            }
            val needsSynthRoot =
                mergedHist.any { h -> isTranslationHistoryRootDefaultOrUnassigned(h.folderId) }
            val defaultAlreadyPresent =
                nativeBlocks.values.any { it.folderName.equals("Default", ignoreCase = true) }
            val synthRows = mutableListOf<TranslationFolderDto>()
            if (needsSynthRoot) {
                // Example: root histories present and a snapshot Default id of 7 that no history
                // uses gives a Default row with id 7. With no snapshot id and no Default block, an
                // unassigned row with id -2 is added instead.
                if (snapshotDefaultId != null && !nativeBlocks.containsKey(snapshotDefaultId)) {
                    synthRows.add(TranslationFolderDto(snapshotDefaultId, null, "Default", 0L, null, null))
                } else if (!defaultAlreadyPresent) {
                    synthRows.add(
                        TranslationFolderDto(
                            synthUnassignedId,
                            null,
                            app.getString(R.string.translation_history_unassigned_folder),
                            0L,
                            null,
                            null
                        )
                    )
                }
            }
            // Default sorts first, then the remaining rows by lowercase name, with a null name
            // treated as empty.
            val sortedBlocks =
                nativeBlocks.values.sortedWith(
                    compareBy<TranslationFolderDto> { if (it.folderName.equals("Default", ignoreCase = true)) 0 else 1 }
                        .thenBy { it.folderName?.lowercase() ?: "" }
                )
            // distinctBy keeps the first row for each id, so synthetic rows take precedence over
            // blocks sharing an id.
            mergedFolders = (synthRows + sortedBlocks).distinctBy { it.id }
        }

        val prefsReserved = withContext(Dispatchers.IO) { TranslationListCache.loadDefaultFolderId(app, uidL) }
        fun logFolderDbg(msg: String) = Timber.tag(tag = "TranslationFolderDbg").d(msg)
        val sizeBeforeDedupe = mergedFolders.size
        // The prefs-reserved Default id is passed in; the log line reports how many rows were
        // dropped, for example 4 rows becoming 3 logs one removal.
        mergedFolders = dropShadowDefaultFolderRowsIfCanonicalPresent(mergedFolders, prefsReserved)
        if (mergedFolders.size != sizeBeforeDedupe) {
            logFolderDbg("dedupe shadow Default: ${sizeBeforeDedupe - mergedFolders.size} row(s) removed (kept prefs id=$prefsReserved)")
        }
        // Final publish: both loading flags are cleared regardless of success, and the error, if
        // any, becomes visible.
        val (finalHist, finalCounts, finalTotal) = fullSyncResult ?: merged
        _uiState.value = _uiState.value.copy(
            error = historyErrMsg,
            translationFolders = mergedFolders,
            translationFolderLoading = false,
            translationHistories = finalHist,
            translationHistoryLoading = false,
            translationHistoryCountByFolderId = finalCounts,
            translationHistoryNullFolderCount = finalTotal
        )
        // Folders are always cached. Histories are cached here only after an inline full sync; the
        // background job writes its own result.
        withContext(Dispatchers.IO) {
            TranslationListCache.saveFolders(app, uidL, mergedFolders)
            if (historiesAuthoritative) TranslationListCache.saveHistories(app, uidL, mergedHist)
        }
    }

    /*
     * Backs the record tab's translation-history view. Switching to the history tab cancels the
     * recording tab's cloud-sync job, then refreshes local counts before loading the tab. Loading a
     * history page first shows a folder-filtered slice of the locally cached histories. It then
     * replaces that slice with the server page and writes a merged copy back to the cache. All screen
     * state goes through _uiState, which is copied and reassigned on each change.
     */

    /** 显示翻译历史 Tab：取消录音 Tab 云同步，刷新本地计数后加载翻译历史 */
    fun onTranslationHistoryTabShown(uid: Int) {
        if (uid <= 0) return
        recordingTabCloudSyncJob?.cancel()
        recordingTabCloudSyncJob = null
        // The loading flag is set only when no folders are loaded yet, so an already populated tab
        // is not covered by a spinner.
        if (_uiState.value.translationFolders.isEmpty()) {
            _uiState.value = _uiState.value.copy(translationHistoryLoading = true)
        }
        // Counts are refreshed before the tab loads, in sequence inside one coroutine, so the tab
        // load sees the updated local counts.
        viewModelScope.launch {
            refreshTranslationCountsLocalSuspend(uid)
            loadTranslationHistoryTabSuspend(uid)
        }
    }

    fun loadTranslationHistories(
        folderId: Long? = _uiState.value.translationSelectedFolderId,
        pageNum: Int = 1,
        pageSize: Int = 20
    ) {
        viewModelScope.launch {
            val appContext = context.applicationContext
            // With no saved user the id becomes 0, which skips both the cache read and the
            // default-folder lookup below.
            val userId = UserPrefs.loadUser(appContext)?.id ?: 0L
            val cached = if (userId <= 0L) {
                emptyList()
            } else {
                withContext(Dispatchers.IO) { loadCachedFullHistories(appContext, userId) }
            }
            val defaultId = if (userId <= 0L) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    TranslationListCache.loadDefaultFolderId(appContext, userId)
                }
            }
            // 仅当 folderId 与本地默认文件夹相同（且不是 -2）时，才按默认文件夹做归属兜底筛选
            val filterDefaultId = if (defaultId != null && defaultId == folderId && folderId != TRANSLATION_HISTORY_UNASSIGNED_FOLDER_ID) defaultId else null
            // 先用本地缓存切片即时展示，网络返回后再刷新
            val cachedForSlice = cached
            // A null folder means no filtering, so the whole cache is shown.
            val filteredSlice = if (folderId == null) {
                cachedForSlice
            } else {
                TranslationListCache.filterHistoriesForFolder(cachedForSlice, folderId, filterDefaultId)
            }
            _uiState.value = _uiState.value.copy(
                translationHistories = filteredSlice,
                isTranslationListUsingOfflineSlice = filteredSlice.isEmpty(),
                error = null
            )

            // runCatching turns any exception from the call or from handle() into the onFailure
            // branch. A response that is not code 200 goes to the else branch instead.
            runCatching { service.listTranslationHistories(TranslationHistoryListReq(pageNum, pageSize, folderId)).handle() }
                .fold(
                    onSuccess = { resp ->
                        if (resp.code == 200) {
                            val page = resp.data
                            val records = page?.records ?: emptyList()
                            // Only the first five records go into the log sample, to keep the log
                            // line short.
                            val recordIds = records.take(5).joinToString { "${it.id}(folderId=${it.folderId})" }
                            Timber.tag("TranslationHistorySync").d(
                                "[history/list] 来源=RecordTab.loadTranslationHistories folderId=$folderId pageNum=$pageNum records=${records.size} total=${page?.total ?: -1L} sample=[$recordIds]"
                            )
                            // The merge combines the cache with the server records for persistence
                            // only; for a guest (userId 0) it is just the server records.
                            val merged = if (userId > 0L) {
                                TranslationListCache.mergeHistoriesOnlinePreferred(cached, records, folderId, false)
                            } else {
                                records
                            }
                            // The UI shows the server page as returned, not the merged list.
                            _uiState.value = _uiState.value.copy(
                                translationHistories = records,
                                isTranslationListUsingOfflineSlice = false
                            )
                            if (userId > 0L) {
                                // The write runs in its own IO coroutine, so the UI update above
                                // does not wait for it.
                                viewModelScope.launch(Dispatchers.IO) {
                                    TranslationListCache.saveHistories(appContext, userId, merged)
                                }
                            }
                        } else {
                            // A blank server message is replaced by a generic failure text.
                            _uiState.value = _uiState.value.copy(
                                error = resp.message.ifBlank { "请求失败" },
                                isTranslationListUsingOfflineSlice = false
                            )
                        }
                    },
                    onFailure = { e ->
                        _uiState.value = _uiState.value.copy(
                            error = e.message ?: "加载翻译历史失败",
                            isTranslationListUsingOfflineSlice = false
                        )
                    }
                )
        }
    }

    /*
     * Creates and renames translation-history folders through the service and keeps the folder list
     * and error text in `_uiState`. Each operation launches a coroutine in `viewModelScope` and wraps
     * the request in `runCatching`. A thrown exception or a non-200 code is written to
     * `historyFoldersErrorMessage` and never propagates. On success the folder list in state is
     * patched at once. Reload and sync on the IO dispatcher follow only when a positive user id is
     * available. Renaming first asks for a locked folder id and refuses to rename that folder.
     */

    fun createTranslationFolder(folderName: String) {
        // Blank or whitespace-only names return before any request and set no error message.
        if (folderName.isBlank()) return
        viewModelScope.launch {
            // A uid of 0 or less still lets the request run, but sync and reload are skipped.
            val uid = translationUidOrZero()
            val resp = runCatching {
                service.createTranslationFolder(
                    TranslationFolderCreateReq(folderName = folderName.trim())
                ).handle()
            }.getOrElse {
                _uiState.value = _uiState.value.copy(
                    error = it.message ?: "创建翻译文件夹失败",
                )
                return@launch
            }
            if (resp.code == 200) {
                val created = resp.data
                // A 200 response with null data skips the local insert but still reaches the
                // reload below.
                if (created != null) {
                    val createdWithStableTime = ensureTranslationFolderCreatedAt(created)
                    // 创建成功后立即把新增文件夹加入当前 UI
                    val current = _uiState.value.translationFolders
                    // Removing any entry with the same id before appending keeps ids unique, so
                    // [1, 2] plus a created 2 becomes [1, new 2].
                    val optimistic = current
                        .filterNot { it.id == createdWithStableTime.id }
                        .plus(createdWithStableTime)
                    _uiState.value = _uiState.value.copy(
                        translationFolders = optimistic,
                    )
                    if (uid > 0) {
                        withContext(Dispatchers.IO) {
                            // The sync receives the same list just placed in state, not a reloaded
                            // one.
                            SaveTranslationFoldersAction(this@RecordTabViewModel, uid, optimistic)()
                        }
                    }
                }
                if (uid > 0) loadTranslationHistoryTab(uid)
            } else {
                _uiState.value = _uiState.value.copy(
                    error = resp.message.ifBlank { "请求失败" },
                )
            }
        }
    }

    /** 缺 createdAt 时用当前时间戳兜底 */
    private fun ensureTranslationFolderCreatedAt(folder: TranslationFolderDto): TranslationFolderDto {
        val raw = folder.createdAt
        // A null or blank `createdAt` is replaced by the current epoch milliseconds as a string;
        // any other value is kept as is.
        return if (raw.isNullOrBlank()) folder.copy(createdAt = System.currentTimeMillis().toString()) else folder
    }

    fun updateTranslationFolder(folderId: Long, folderName: String) {
        if (folderName.isBlank()) return
        viewModelScope.launch {
            // `takeIf` turns a non-positive uid into null, which skips the lock check, the reload
            // and the context refresh.
            val uid = translationUidOrZero().takeIf { it > 0 }
            if (uid != null) {
                val locked = withContext(Dispatchers.IO) { lockedTranslationFolderId(uid.toLong()) }
                // The locked folder is refused before any network call is made.
                if (locked != null && folderId == locked) {
                    _uiState.value = _uiState.value.copy(
                        error = context.getString(R.string.translation_default_folder_locked),
                    )
                    return@launch
                }
            }
            // The same trimmed name is sent in the request and applied to the local list.
            val trimmed = folderName.trim()
            val response = runCatching {
                service.updateTranslationFolder(
                    TranslationFolderUpdateReq(id = folderId, folderName = trimmed)
                ).handle()
            }
            val resp =
                response.getOrElse {
                    Timber.tag(TRANSLATION_HISTORY_SYNC_TAG).e(it, "%s", "[folder/update] 请求异常 id=$folderId")
                    _uiState.value =
                        _uiState.value.copy(
                            error = it.message ?: "更新翻译文件夹失败",
                        )
                    return@launch
                }
            if (resp.code != 200) {
                Timber.tag(TRANSLATION_HISTORY_SYNC_TAG)
                    .w("[folder/update] 业务非成功 id=$folderId code=${resp.code} msg=${resp.message}")
                _uiState.value =
                    _uiState.value.copy(
                        error = resp.message.ifBlank { "请求失败" },
                    )
                return@launch
            }
            Timber.tag(TRANSLATION_HISTORY_SYNC_TAG)
                .d("[folder/update] 业务成功 id=$folderId name=${folderName.take(30)} code=${resp.code} msg=${resp.message}")
            if (uid != null) {
                val appCtx = context.applicationContext
                // The reload is awaited before the rename is applied, so the new name wins even if
                // the reloaded list still holds the old one.
                loadTranslationHistoryTabSuspend(uid)
                _uiState.value =
                    _uiState.value.copy(
                        translationFolders =
                            _uiState.value.translationFolders.map { f ->
                                if (f.id == folderId) f.copy(folderName = trimmed) else f
                            },
                    )
                // The refresh runs only after state already shows the new name, using the
                // application context captured above.
                withContext(Dispatchers.IO) {
                    saveUpdatedTranslationFolders(appCtx, uid.toLong())
                }
            }
        }
    }

    /*
     * Holds the record and translation tab state in one state flow and runs folder deletion and
     * history-item updates against the remote service in viewModelScope. Each action passes the
     * service call through handle. A response code other than 200, or a thrown exception, is written
     * to errorMessage. On success with a positive uid, the action runs a local step on the IO
     * dispatcher and then calls loadTranslationHistoryTab, so local work only follows a confirmed
     * remote success.
     */
    /** 录音 / 翻译 Tab 数据与行为入口，详见 [RecordTabUiState]。 */

    /** 删除选中文件夹，并刷新翻译历史 */
    fun removeTranslationFolders(ids: List<Long>) {
        // Empty input returns before launching, so no request is sent and no error is set.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            val uid = translationUidOrZero()
            var toRemove = ids
            // The locked-id lookup runs only for a positive uid; with uid 0 the ids are sent
            // unfiltered.
            if (uid > 0) {
                // 默认文件夹不可删除，从待删列表中排除
                val lockedId = withContext(Dispatchers.IO) {
                    lockedTranslationFolderId(uid.toLong())
                }
                if (lockedId != null) {
                    // For example, ids [3, 7] with lockedId 3 leave [7], and ids [3] leave an
                    // empty list.
                    toRemove = ids.filter { it != lockedId }
                }
            }
            // This is reached only when every requested id was the locked one, so no request is
            // made.
            if (toRemove.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    error = context.getString(R.string.translation_default_folder_locked),
                )
                return@launch
            }
            // Only the service call and handle sit inside runCatching; the success branch runs
            // outside it.
            runCatching {
                handle(service.removeTranslationFolders(TranslationBatchRemoveReq(toRemove)))
            }.onSuccess { resp ->
                if (resp.code != 200) {
                    _uiState.value = _uiState.value.copy(
                        error = resp.message.ifBlank { "请求失败" },
                    )
                } else if (uid > 0) {
                    // The local removal and reload need both code 200 and a positive uid; with uid
                    // 0 a success changes no state here.
                    withContext(Dispatchers.IO) {
                        removeTranslationFoldersInFolders(uid, toRemove)
                    }
                    loadTranslationHistoryTab(uid)
                }
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "删除翻译文件夹失败",
                )
            }
        }
    }

    /** 更新单条历史项的文件夹或名称 */
    fun updateTranslationHistoryItem(id: Long, folderId: Long? = null, fileName: String? = null) {
        // With no folder and no usable name there is nothing to send.
        if (folderId == null && fileName.isNullOrBlank()) return
        viewModelScope.launch {
            val uid = translationUidOrZero()
            // A blank name becomes null, so "  a " is sent as "a", and "   " with a folderId sends
            // only the folder.
            val trimmedName = fileName?.trim()?.takeIf { it.isNotEmpty() }
            runCatching {
                handle(service.updateTranslationHistory(TranslationHistoryUpdateReq(id, folderId, trimmedName)))
            }.onSuccess { resp ->
                if (resp.code != 200) {
                    Timber.tag("TranslationHistorySync").w(
                        "[history/update] 来源=RecordTab.updateTranslationHistoryItem 业务失败 id=$id code=${resp.code} msg=${resp.message}",
                    )
                    _uiState.value = _uiState.value.copy(
                        error = resp.message.ifBlank { "请求失败" },
                    )
                } else {
                    Timber.tag("TranslationHistorySync").d(
                        "[history/update] 来源=RecordTab.updateTranslationHistoryItem 业务成功 id=$id folderId=$folderId code=${resp.code}",
                    )
                    // As with deletion, the local update and reload are skipped when uid is not
                    // positive.
                    if (uid > 0) {
                        withContext(Dispatchers.IO) {
                            updateTranslationHistoryItemCache(uid, id, folderId, trimmedName)
                        }
                        loadTranslationHistoryTab(uid)
                    }
                }
            }.onFailure { e ->
                Timber.tag("TranslationHistorySync").e(
                    e,
                    "%s",
                    "[history/update] 来源=RecordTab.updateTranslationHistoryItem 请求异常 id=$id",
                )
                _uiState.value = _uiState.value.copy(
                    error = e.message ?: "更新翻译历史失败",
                )
            }
        }
    }

    /*
     * Removes translation history entries and turns raw cloud upload records into list items,
     * reporting failures through the shared UI state flow passed in from outside. A removal first
     * calls the service, then clears the matching local entries on the IO dispatcher, and finally
     * reloads the history tab. The companion holds static helpers for folder ids and search types.
     */


    /** 删除若干翻译历史；请求成功且 UID 有效时重新加载翻译历史页。 */
    fun removeTranslationHistories(ids: List<Long>) {
        // An empty list returns before launching, so no request is sent and the state is
        // untouched.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            // The UID is read before the request. A value of zero or less skips both the local
            // cleanup and the reload.
            val uid = translationUidOrZero()
            runCatching { service.removeTranslationHistories(TranslationBatchRemoveReq(ids)).handle() }
                .onSuccess { res ->
                    if (res.code != 200) {
                        _uiState.value = _uiState.value.copy(
                            error = res.message?.takeIf { it.isNotBlank() } ?: "请求失败",
                        )
                        return@onSuccess
                    }
                    if (uid > 0) {
                        withContext(Dispatchers.IO) {
                            // The removed ids are dropped from the local translation list cache.
                            removeTranslationHistoriesInFolders(uid, ids)
                        }
                        // The reload runs after the IO block has finished, back on the launching
                        // context.
                        loadTranslationHistoryTab(uid)
                    }
                }
                .onFailure { t -> _uiState.value = _uiState.value.copy(error = t.message ?: "删除翻译历史失败") }
        }
    }

    /** Entries without an operation id or file name are skipped. */
    private fun mapCloudItems(rawList: List<AudioUploadRecordListDTO>): List<CloudItem> {
        return rawList.mapNotNull { dto ->
            val id = dto.operationId?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // For example, an operationId of "  " trims to blank and becomes null, so that entry
            // is dropped.
            val fileName = dto.filename?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CloudItem(
                operationId = id,
                fileName = fileName,
                createdAtIso = dto.createdAt?.trim()?.takeIf { it.isNotBlank() }.orEmpty(),
                userGroupCode = dto.userGroupCode?.trim()?.takeIf { it.isNotBlank() },
                groupName = dto.groupName?.trim()?.takeIf { it.isNotBlank() },
                summaryLanguage = dto.summaryLanguage?.trim()?.takeIf { it.isNotBlank() },
                hasSummary = dto.hasSummary == true,
                durationSec = dto.duration?.takeIf { it > 0 },
            )
        }
    }

    /*
     * Reconciles one user's local recordings with a cloud listing in four passes: upsert every cloud
     * item and sync its summary language, count local rows whose operationId the cloud lacks, delete
     * those local-only rows that have a blank filePath, then collapse rows sharing a trimmed
     * operationId into one. The snapshot used for local-only detection is read before the upserts, so
     * rows the upsert loop creates are never counted as local-only.
     */


    internal suspend fun syncNow(uid: Int, repo: RecordingRepository, cloud: List<CloudItem>) {
        // 1) 将云端数据补到本地数据库（按 operationId 唯一）
        val cloudIds = cloud.map { it.operationId }.toSet()
        val localSnapshot = repo.listAll(uid)
        cloud.forEach { c ->
            val createdAt = parseIsoMillis(c.createdAtIso) ?: System.currentTimeMillis()
            // Zero or negative seconds become null rather than 0 ms; for example, 12 s becomes
            // 12000 ms.
            val durationMs = c.durationSec?.let { if (it > 0) it * 1000L else null }
            repo.upsertFromCloud(
                uid = uid,
                opId = c.operationId,
                fileName = c.fileName,
                createdAtMs = createdAt,
                targetFolderIfNew = "Default",
                userGroupCode = c.userGroupCode,
                groupName = c.groupName,
                preferLocalFolderForExisting = false,
                durationMs = durationMs
            )

            syncSummaryLanguageFromCloud(
                repo = repo,
                uid = uid,
                operationId = c.operationId,
                summaryLanguage = c.summaryLanguage.orEmpty(),
                hasSummary = c.hasSummary
            )
        }

        // 2) 本地有但云端没有的记录：这里先保守不删，只统计
        val localOnly = localSnapshot.filter { it.operationId?.let { id -> id in cloudIds } != true }
        // Because the test is "!= true", rows with a null operationId also count as local-only.
        if (localOnly.isNotEmpty()) {
            Timber.tag("RecordTabViewModel").w("LocalOnly.size=${localOnly.size} (consider upload)")
        }

        // 3) 清理“占位记录”：仅存在于本地且 filePath 为空的记录直接删除
        val emptyPathRows = localOnly.filter { it.filePath.isBlank() }
        // The rows come from the pre-upsert snapshot, so a row whose filePath is blank is removed
        // only when the cloud has no matching operationId.
        if (emptyPathRows.isNotEmpty()) {
            emptyPathRows.forEach { e -> repo.deleteById(e.id) }
            Timber.tag("RecordTabViewModel").d("🧹 清理云端已删除占位记录: removed=${emptyPathRows.size}")
        }

        // 4) 如果本地库里已经存在同一个 operationId 的多条记录（trim 后相同），做一次去重，只保留最新一条。
        val allRows = repo.listAll(uid)
        // The list is read again so that it reflects the upserted and deleted rows.
        val withOperationId = allRows.filter { !it.operationId.isNullOrBlank() }
        val dupGroups = withOperationId.groupBy { it.operationId!!.trim() }.filter { it.value.size > 1 }
        if (dupGroups.isNotEmpty()) {
            // The newest createdAt wins, and a tie keeps the larger id; for example, ids 4 and 7
            // with equal times keep 7.
            dupGroups.values.forEach { group ->
                val keep = group.sortedWith(
                    compareByDescending<RecordingEntity> { it.createdAt }.thenByDescending { it.id }
                ).first()
                val remove = group.filter { it.id != keep.id }
                remove.forEach { repo.deleteById(it.id) }
            }
            Timber.tag("RecordTabViewModel").d("🧹 operationId 去重完成: groups=${dupGroups.size}")
        }
    }

    /*
     * Gives the record tab screen its search-type rules and its time parsing. Companion functions
     * choose the allowed search types for each sub-tab and put null and 0 folder ids in one root
     * bucket. Two helpers turn server time text into epoch milliseconds. Private data classes model
     * cloud recordings, sync folder targets and remote history totals.
     */

	/**
	 * 解析服务端的时间值，统一为 epoch millis。
	 *
	 * 边界：
	 * - 空字符串或纯空白返回 null；
	 * - 无法解析时返回 null。
	 */
	internal fun parseServerTimeToMillis(raw: String?): Long? {
		val s = raw?.trim().orEmpty()
		if (s.isEmpty()) return null
		return try {
			// 时间戳（允许 seconds/millis 两种形式）
			val allDigits = s.all { it.isDigit() }
			// A value of at least 1_000_000_000_000, or exactly 13 digits, is kept as millis.
			// Otherwise it is taken as seconds, so "1700000000" becomes 1700000000000.
			if (allDigits) {
				val v = s.toLong()
				// 粗略判断：13 位 ~ millis；10 位 ~ seconds
				return if (v >= 1_000_000_000_000L || s.length == 13) v else v * 1000L
			}
			// ISO-8601（含时区）
			return Instant.parse(s).toEpochMilli()
		} catch (_: Throwable) {
			// This branch returns null when toLong overflows and when Instant.parse rejects text
			// that has no zone designator.
			null
		}
	}

	/**
	 * 解析 ISO 时间字符串为 epoch millis。
	 *
	 * 兼容性：
	 * - 纯数字字符串按毫秒时间戳处理；
	 * - 含 `T` 的 ISO-8601 字符串按 UTC 解析；
	 * - 其余情况或解析失败返回 null。
	 */
	private fun parseIsoMillis(iso: String?): Long? {
		if (iso.isNullOrBlank()) return null
		try {
			// 如果已经是纯数字毫秒时间戳，直接使用
			if (iso.matches(Regex("\\d+"))) return iso.toLongOrNull()
			// 兼容常见 ISO 格式：2025-01-01T12:00:00Z 或带毫秒/时区
			// 去掉毫秒与时区部分并以 UTC 假定
			if (iso.contains("T")) {
				// 截到第一个 '.'、'+' 或 'Z' 之前
				val main = iso.takeWhile { it != '.' && it != '+' && it != 'Z' }
				// The time is cut at the first '.', '+' or 'Z', so "2025-01-01T12:00:00.500Z"
				// parses as 2025-01-01T12:00:00 and is then read as UTC.
				val ldt = LocalDateTime.parse(main)
				val instant = ldt.atZone(ZoneId.of("UTC")).toInstant()
				return instant.toEpochMilli()
			}
		} catch (e: Exception) {
			Timber.tag("RecordTabViewModel")
				.e(
					e,
					"%s",
					"解析时间失败: iso=$iso"
				)
		}
		// Returns null for text that is not all digits and has no 'T', and after a logged parse
		// failure.
		return null
	}

	/**
	 * Only operationId, fileName and createdAtIso are required. The other fields default to null
	 * or false.
	 */
	internal data class CloudItem(
		val operationId: String,
		val fileName: String,
		val createdAtIso: String,
        val userGroupCode: String? = null,

        val groupName: String? = null,
        val summaryLanguage: String? = null,
		val hasSummary: Boolean = false,
		val durationSec: Int? = null
	)

	/**
	 * 录音同步的目标文件夹：展示名称与分组编码。
	 */
	private data class RecordingSyncFolderTarget(
		val name: String,
		val groupCode: String
	)

	/**
	 * 远端翻译历史的汇总：按文件夹计数、无文件夹的记录数以及全部远端记录。
	 */
	internal data class TranslationHistoryRemoteAggregate(
		val countByFolderId: Map<Long, Int>,
		val nullFolderCount: Int,
		val allRemoteRecords: List<TranslationHistoryItemDto>
	)
}
