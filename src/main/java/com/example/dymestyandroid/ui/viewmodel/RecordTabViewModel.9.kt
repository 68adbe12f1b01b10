/*
 * Backs the record tab's translation-history view. Switching to the history tab cancels the
 * recording tab's cloud-sync job, then refreshes local counts before loading the tab. Loading a
 * history page first shows a folder-filtered slice of the locally cached histories. It then
 * replaces that slice with the server page and writes a merged copy back to the cache. All screen
 * state goes through _uiState, which is copied and reassigned on each change.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class RecordTabViewModel(
    private val service: Service,
    private val context: Context,
) : ViewModel() {

    companion object {
        /**
         * 未选文件夹 / id=0 等未归属 → 视为“全部”语义；-2 不在此列。
         */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == 0L

        /** 录音子页允许的搜索 searchType 集合 */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> {
            // The match ignores case, so "history" or "HISTORY" selects HISTORY_SEARCH_TYPES; any
            // other value, including an empty string, falls back to RECORDING_SEARCH_TYPES.
            return if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES
        }
    }

    /**
     * This is only cancelled and cleared here, when the history tab is shown, so that sync work
     * does not keep running behind the other tab.
     */
    private var recordingTabCloudSyncJob: Job? = null

    /** 显示翻译历史 Tab：取消录音 Tab 云同步，刷新本地计数后加载翻译历史 */
    fun onTranslationHistoryTabShown(uid: Int) {
        if (uid <= 0) return
        recordingTabCloudSyncJob?.cancel()
        recordingTabCloudSyncJob = null
        // The loading flag is set only when no folders are loaded yet, so an already populated tab
        // is not covered by a spinner.
        if (_uiState.value.translationFolders.isEmpty()) {
            _uiState.value = _uiState.value.copy(isTranslationLoading = true)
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
                withContext(Dispatchers.IO) { TranslationListCache.loadCachedFullHistories(appContext, userId) }
            }
            val defaultId = if (userId <= 0L) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    com.example.dymestyandroid.storage.AsrDefaultFolderStore.loadCanonicalDefaultFolderId(appContext, userId)
                }
            }
            // 仅当 folderId 与本地默认文件夹相同（且不是 -2）时，才按默认文件夹做归属兜底筛选
            val filterDefaultId = if (defaultId != null && defaultId == folderId && folderId != -2L) defaultId else null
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
                translationError = null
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
                                    TranslationListCache.persistTranslationHistories(appContext, userId, merged)
                                }
                            }
                        } else {
                            // A blank server message is replaced by a generic failure text.
                            _uiState.value = _uiState.value.copy(
                                translationError = resp.message.ifBlank { "请求失败" },
                                isTranslationListUsingOfflineSlice = false
                            )
                        }
                    },
                    onFailure = { e ->
                        _uiState.value = _uiState.value.copy(
                            translationError = e.message ?: "加载翻译历史失败",
                            isTranslationListUsingOfflineSlice = false
                        )
                    }
                )
        }
    }


}
