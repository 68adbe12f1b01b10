/*
 * Keeps the record tab's UI state in step with local translation history and with the cloud
 * catalog. Every path writes into the shared _uiState flow passed in by the caller, and copies the
 * current value so that fields it does not touch are kept. Both refresh and
 * syncCloudCatalogIfOnline fetch folders first, then fetch recordings folder by folder. They pass
 * those recordings to syncNow on the IO dispatcher only when the fetch returned a complete list.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

class RecordTabViewModel(
    private val context: Context,
    private val _uiState: MutableStateFlow<RecordTabUiState>,
    private val repo: RecordingRepository
) : ViewModel() {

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
            val list = withContext(Dispatchers.IO) { loadTranslationHistory(appCtx, uid) }
            val (perFolder, total) = folderCountsFromHistoryList(list)
            _uiState.value = _uiState.value.copy(
                folderRecordCounts = perFolder,
                totalTranslationCount = total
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
        _uiState.value = _uiState.value.copy(isLoading = true)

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
                    isLoading = false,
                    error = e.message ?: "刷新失败"
                )
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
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
}
