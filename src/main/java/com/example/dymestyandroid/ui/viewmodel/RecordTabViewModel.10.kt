/*
 * Creates and renames translation-history folders through the service and keeps the folder list
 * and error text in `_uiState`. Each operation launches a coroutine in `viewModelScope` and wraps
 * the request in `runCatching`. A thrown exception or a non-200 code is written to
 * `historyFoldersErrorMessage` and never propagates. On success the folder list in state is
 * patched at once. Reload and sync on the IO dispatcher follow only when a positive user id is
 * available. Renaming first asks for a locked folder id and refuses to rename that folder.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationFolderCreateReq
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderUpdateReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

internal const val TRANSLATION_HISTORY_SYNC_TAG = "TranslationHistorySync"

class RecordTabViewModel(
    private val context: Context,
    private val service: Service,
) : ViewModel() {
    /**
     * Every update reads the current value and writes a `copy`, so fields a method does not touch
     * are kept.
     */
    private val _uiState = MutableStateFlow(RecordTabUiState())

    companion object {
        /** 根目录：未分配文件夹或 id 为 0 */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == 0L

        // The match ignores case, so "history" also selects `HISTORY_SEARCH_TYPES`; any other
        // string, including an empty one, gets `RECORDING_SEARCH_TYPES`.
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> =
            if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES
    }

    fun createTranslationFolder(folderName: String) {
        // Blank or whitespace-only names return before any request and set no error message.
        if (folderName.isBlank()) return
        viewModelScope.launch {
            // A uid of 0 or less still lets the request run, but sync and reload are skipped.
            val uid = translationUidOrZero()
            val resp = runCatching {
                service.createTranslationFolder(
                    TranslationFolderCreateReq(name = folderName.trim())
                ).handle()
            }.getOrElse {
                _uiState.value = _uiState.value.copy(
                    historyFoldersErrorMessage = it.message ?: "创建翻译文件夹失败",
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
                            syncTranslationFolder(context, uid, optimistic)
                        }
                    }
                }
                if (uid > 0) loadTranslationHistoryTab(uid)
            } else {
                _uiState.value = _uiState.value.copy(
                    historyFoldersErrorMessage = resp.message.ifBlank { "请求失败" },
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
                val locked = withContext(Dispatchers.IO) { lockedTranslationFolderId(context, uid.toLong()) }
                // The locked folder is refused before any network call is made.
                if (locked != null && folderId == locked) {
                    _uiState.value = _uiState.value.copy(
                        historyFoldersErrorMessage = context.getString(R.string.translation_default_folder_locked),
                    )
                    return@launch
                }
            }
            // The same trimmed name is sent in the request and applied to the local list.
            val trimmed = folderName.trim()
            val response = runCatching {
                service.updateTranslationFolder(
                    TranslationFolderUpdateReq(id = folderId, name = trimmed)
                ).handle()
            }
            val resp =
                response.getOrElse {
                    Timber.tag(TRANSLATION_HISTORY_SYNC_TAG).e(it, "%s", "[folder/update] 请求异常 id=$folderId")
                    _uiState.value =
                        _uiState.value.copy(
                            historyFoldersErrorMessage = it.message ?: "更新翻译文件夹失败",
                        )
                    return@launch
                }
            if (resp.code != 200) {
                Timber.tag(TRANSLATION_HISTORY_SYNC_TAG)
                    .w("[folder/update] 业务非成功 id=$folderId code=${resp.code} msg=${resp.message}")
                _uiState.value =
                    _uiState.value.copy(
                        historyFoldersErrorMessage = resp.message.ifBlank { "请求失败" },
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
                                if (f.id == folderId) f.copy(name = trimmed) else f
                            },
                    )
                // The refresh runs only after state already shows the new name, using the
                // application context captured above.
                withContext(Dispatchers.IO) {
                    refreshTranslationFolderContext(appCtx, uid.toLong())
                }
            }
        }
    }

}
