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

class RecordTabViewModel(private val context: Context) : ViewModel() {
    companion object {
        const val SUB_TAB_HISTORY = "History"
        const val SUB_TAB_RECORDING = "Recording"

        private val RECORDING_SEARCH_TYPES = setOf("ALL", "FILENAME", "TRANSCRIPT", "SUMMARY")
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
    }

    /**
     * Writers always copy the current value, so fields set by one action, such as folders or
     * search results, are never reset by another.
     */
    private val _uiState = MutableStateFlow(RecordTabUiState())
    val uiState: StateFlow<RecordTabUiState> = _uiState.asStateFlow()

    private val repo = RecordingRepository(context)
    private val service = ApiProvider.getService()
    private val syncService = SyncService(context)
    private val gson = Gson()


    /**
     * The search job is kept so that each new searchRemote call can cancel the one still running.
     */
    private var contentSearchJob: Job? = null
    private var recordingTabCloudSyncJob: Job? = null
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
                    transcriptSearchResults = null,
                    isSearchingRemote = false,
                    remoteSearchErrorMessage = null
                )
                return@launch
            }
            // A query longer than 128 characters is rejected locally with a message, and no
            // request is sent.
            if (query.length > 128) {
                _uiState.value = _uiState.value.copy(
                    transcriptSearchResults = emptyList(),
                    isSearchingRemote = false,
                    remoteSearchErrorMessage = context.getString(R.string.search_keyword_too_long)
                )
                return@launch
            }
            _uiState.value = _uiState.value.copy(isSearchingRemote = true, remoteSearchErrorMessage = null)
            try {
                val result = withContext(Dispatchers.IO) {
                    searchRemoteOutcome(context, module, query)
                }
                // If this job was cancelled while the IO call ran, this throws, so a replaced
                // search never writes its result.
                ensureActive()
                // If the query was edited during the request, the result belongs to an old query,
                // so only the spinner is cleared.
                if (_uiState.value.searchQuery.trim() != query) {
                    _uiState.value = _uiState.value.copy(isSearchingRemote = false)
                    return@launch
                }
                if (result.succeeded) {
                    val slim = trimHistorySearchHitsForUi(result.hits)
                    _uiState.value = _uiState.value.copy(
                        transcriptSearchResults = slim,
                        isSearchingRemote = false,
                        remoteSearchErrorMessage = null
                    )
                } else {
                    // When the outcome carries no error message, a generic request-failed text is
                    // shown instead.
                    _uiState.value = _uiState.value.copy(
                        transcriptSearchResults = emptyList(),
                        isSearchingRemote = false,
                        remoteSearchErrorMessage = result.errorMessage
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
                        transcriptSearchResults = emptyList(),
                        isSearchingRemote = false,
                        remoteSearchErrorMessage = context.getString(R.string.common_request_failed)
                    )
                } else {
                    _uiState.value = _uiState.value.copy(isSearchingRemote = false)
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
        _uiState.value = _uiState.value.copy(isLoading = _uiState.value.folders.isEmpty(), errorMessage = null)
        viewModelScope.launch {
            loadFoldersWork(uid, this)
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
                val folders = withContext(Dispatchers.IO) { fetchFolders(uid) }
                val counts = withContext(Dispatchers.IO) { fetchRecordingCounts(uid) }
                // 用copy而非 =，避免覆盖其他UI状态（如isLoading、errorMessage）
                _uiState.value = _uiState.value.copy(folders = folders, recordingCountMap = counts)
            } catch (e: Exception) {
                Timber.tag("RecordTabViewModel").e(e, "%s", "refreshRecordingCountsLocal failed uid=$uid")
            }
        }
    }

}
