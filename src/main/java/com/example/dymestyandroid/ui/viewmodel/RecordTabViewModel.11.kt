/*
 * Holds the record and translation tab state in one state flow and runs folder deletion and
 * history-item updates against the remote service in viewModelScope. Each action passes the
 * service call through handle. A response code other than 200, or a thrown exception, is written
 * to errorMessage. On success with a positive uid, the action runs a local step on the IO
 * dispatcher and then calls loadTranslationHistoryTab, so local work only follows a confirmed
 * remote success.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationBatchRemoveReq
import com.example.dymestyandroid.api.TranslationHistoryUpdateReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

/** 录音 / 翻译 Tab 数据与行为入口，详见 [RecordTabUiState]。 */
class RecordTabViewModel(
    private val context: Context,
    private val service: Service,
) : ViewModel() {

    /**
     * Error paths replace the state through copy, so every field except errorMessage keeps its
     * value.
     */
    private val _uiState = MutableStateFlow(RecordTabUiState())

    /**
     * Both null and 0L count as root; for example, 0L gives true and 5L gives false.
     */
    companion object {
        /** 根节点语义为默认或未分配 folderId（null、0） */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean = folderId == null || folderId == 0L

        /** 根据子页签返回允许的搜索类型集合 */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> = if (subTab.equals("History", ignoreCase = true)) {
            // The match ignores case, so "history" also selects these types.
            HISTORY_SEARCH_TYPES
        } else {
            // Any other sub-tab name, including an empty string, falls through to the recording
            // types.
            RECORDING_SEARCH_TYPES
        }
    }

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
                    lockedIdFor(uid.toLong())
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
                    errorMessage = context.getString(R.string.translation_default_folder_locked),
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
                        errorMessage = resp.message.ifBlank { "请求失败" },
                    )
                } else if (uid > 0) {
                    // The local removal and reload need both code 200 and a positive uid; with uid
                    // 0 a success changes no state here.
                    withContext(Dispatchers.IO) {
                        removeFoldersLocked(uid, toRemove)
                    }
                    loadTranslationHistoryTab(uid)
                }
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    errorMessage = e.message ?: "删除翻译文件夹失败",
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
                        errorMessage = resp.message.ifBlank { "请求失败" },
                    )
                } else {
                    Timber.tag("TranslationHistorySync").d(
                        "[history/update] 来源=RecordTab.updateTranslationHistoryItem 业务成功 id=$id folderId=$folderId code=${resp.code}",
                    )
                    // As with deletion, the local update and reload are skipped when uid is not
                    // positive.
                    if (uid > 0) {
                        withContext(Dispatchers.IO) {
                            updateLocalHistory(uid, id, folderId, trimmedName)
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
                    errorMessage = e.message ?: "更新翻译历史失败",
                )
            }
        }
    }

}
