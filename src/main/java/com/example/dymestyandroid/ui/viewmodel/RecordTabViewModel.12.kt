/*
 * Removes translation history entries and turns raw cloud upload records into list items,
 * reporting failures through the shared UI state flow passed in from outside. A removal first
 * calls the service, then clears the matching local entries on the IO dispatcher, and finally
 * reloads the history tab. The companion holds static helpers for folder ids and search types.
 */
package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AudioUploadRecordListDTO
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationBatchRemoveReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordTabViewModel(
    private val _uiState: MutableStateFlow<RecordTabUiState>,
    private val service: Service,
) : ViewModel() {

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
                            // Local keys are removed only when a root folder id resolves. Each key
                            // combines the UID, the folder and one id.
                            val folderId = translationHistoryRootFolderForUid(uid).first
                            if (folderId != null) {
                                translationHistoryPrefs.edit {
                                    removeAll(ids.map { translationHistoryLocalItemKey(uid, folderId, it) })
                                }
                            }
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
                name = fileName,
                createdAt = dto.createdAt?.trim()?.takeIf { it.isNotBlank() }.orEmpty(),
                userGroupCode = dto.userGroupCode?.trim()?.takeIf { it.isNotBlank() },
                groupName = dto.groupName?.trim()?.takeIf { it.isNotBlank() },
                summaryLanguage = dto.summaryLanguage?.trim()?.takeIf { it.isNotBlank() },
                hasSummary = dto.hasSummary == true,
                durationMs = dto.duration?.takeIf { it > 0 },
            )
        }
    }

    companion object {
        /**
         * Both null and 0 count as the root folder.
         */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == 0L

        /**
         * The match ignores case, so "history" selects the history set and any other value selects
         * the recording set.
         */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> =
            if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES
    }
}
