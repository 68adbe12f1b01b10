/*
 * Loads the translation-history tab for one user by showing cached folders and histories first,
 * then fetching folders, the first history page and a Default-folder check in parallel on the IO
 * dispatcher. Remote results are merged with the cache. A full multi-page history sync runs either
 * inline or in a background job held in translationHistoryFullSyncJob. The folder list is then
 * patched so that a Default row exists where possible. All state reaches the UI through the single
 * _uiState flow, which is updated by copying, and the final folders are written back to the cache,
 * along with the histories when they were fully synced inline.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.storage.TranslationListCache
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

/**
 * Hilt-injected view model for the record tab; only the application context is held, so no
 * Activity is kept alive by this instance.
 */
@HiltViewModel
@SuppressLint("Instantiatable")
class RecordTabViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val recordingRepository: RecordingRepository,
    private val translationListRepository: TranslationListRepository,
    private val libraryRepository: LibraryRepository,
    private val translationLibraryRepository: TranslationLibraryRepository,
    private val communityRepository: CommunityRepository,
    private val userRepository: UserRepository
) : ViewModel() {
    companion object {
        /**
         * The sub-tab name "History" in any letter case selects the history search types; every
         * other value, including an empty string, falls back to the recording search types.
         */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> =
            if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES
            else RECORDING_SEARCH_TYPES

        /**
         * 根路径或未归入文件夹（folderId 为空或 0）视为 Default（Root）。
         */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean = folderId == null || folderId == 0L
    }

    /**
     * The single source of UI state; every update replaces the whole value through copy, so fields
     * not named in a copy keep their previous contents.
     */
    private val _uiState = MutableStateFlow(RecordTabUiState())

    /**
     * Holds the background full-history sync so a later load can cancel it before starting again;
     * null when no sync is pending.
     */
    private var translationHistoryFullSyncJob: Job? = null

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
            translationHistoryError = null
        )
        // The raw cached folder list is kept separately because the merge step below falls back to
        // it when the server returns an empty list.
        val cachedRaw = withContext(Dispatchers.IO) { TranslationListCache.readFolders(app, uidL) }
        val cachedHist = withContext(Dispatchers.IO) { TranslationListCache.readHistories(app, uidL) }
        val (cachedCounts, cachedServerTotal) = folderCountsFromHistoryList(cachedHist)
        val cached = translationFoldersSnapshotWithDefaultPlaceholder(app, uidL, cachedRaw)
        // Loading flags are true only when the cache had nothing to show, so cached content
        // appears without a spinner while the network runs.
        _uiState.value = _uiState.value.copy(
            translationFolders = cached,
            translationFoldersLoading = cached.isEmpty(),
            translationHistories = cachedHist,
            translationHistoriesLoading = cachedHist.isEmpty(),
            translationFolderCounts = cachedCounts,
            translationHistoriesServerTotal = cachedServerTotal
        )
        // The three requests run concurrently inside coroutineScope, so a failure in any of them
        // cancels the others and propagates out of this method. The block returns only the folder
        // and history results, after the Default check has also finished.
        val (foldersResult, historyResponse) = coroutineScope {
            val ensure = async(Dispatchers.IO) { ensureTranslationDefaultFolderExists(uid) }
            val folders = async(Dispatchers.IO) { fetchTranslationFoldersAllPages(20) }
            val histories = async(Dispatchers.IO) {
                translationListRepository.getHistories(
                    folderId = null,
                    startDate = null,
                    endDate = null,
                    type = null,
                    search = null,
                    isFavorited = null,
                    isChecked = null,
                    sortBy = null,
                    sortOrder = null,
                    pageSize = 20,
                    pageNum = 1
                )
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
        val merged: Triple<List<TranslationHistoryItemDto>, Map<Long, Int>, Int> = if (!historyApiOk) {
            val cachedMeta = folderCountsFromHistoryList(cachedHist)
            Triple(cachedHist, cachedMeta.first, cachedMeta.second)
        } else {
            // historyApiOk already guarantees a non-null response with code 200.
            val firstPage = historyResponse!!.data?.records.orEmpty()
            val serverTotal = historyResponse.data?.total ?: 0L
            val merged0 = TranslationListCache.mergeHistoriesRemoteFullPreferOnline(cachedHist, firstPage)
            val meta0 = folderCountsFromHistoryList(merged0)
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
                        pageSize = 20
                    )
                val authoritative = TranslationListCache.replaceHistoriesWithRemoteAuthority(cachedHist, ag.allRemoteRecords)
                historiesAuthoritative = true
                val a2 = folderCountsFromHistoryList(authoritative)
                Triple(authoritative, a2.first, a2.second)
            } else {
                translationHistoryFullSyncJob =
                    viewModelScope.launch {
                        try {
                            val ag =
                                aggregateTranslationHistoryAllPagesRemote(
                                    firstPageRecords = firstPage,
                                    totalHint = serverTotal,
                                    pageSize = 20
                                )
                            // Skips publishing if the job was cancelled during aggregation, for
                            // example by a newer load.
                            if (!isActive) return@launch
                            val authoritative = TranslationListCache.replaceHistoriesWithRemoteAuthority(cachedHist, ag.allRemoteRecords)
                            val a2 = folderCountsFromHistoryList(authoritative)
                            _uiState.value = _uiState.value.copy(
                                translationHistories = authoritative,
                                translationFolderCounts = a2.first,
                                translationHistoriesServerTotal = a2.second
                            )
                            withContext(Dispatchers.IO) {
                                TranslationListCache.writeHistories(app, uidL, authoritative)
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
                Triple(merged0, meta0.first, meta0.second)
            }
        }
        val (mergedHist, mergedCounts, mergedServerTotal) = merged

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
                val refreshedFolders = fetchTranslationFoldersAllPages(20)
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
            val resolved = withContext(Dispatchers.IO) { TranslationListCache.resolveDefaultFolderId(app, uidL) }
            if (resolved != null) {
                mergedFolders = listOf(
                    TranslationFolderDto(resolved, null, "Default", 0L, null, null)
                ) + mergedFolders
            }
        }

        // 没有任何文件夹但有历史时，按历史的 folderId 合成文件夹行；根目录/未归档历史补 Default 或 -2 占位
        if (mergedFolders.isEmpty() && mergedHist.isNotEmpty()) {
            val snapshotDefaultId: Long? = withContext(Dispatchers.IO) {
                TranslationListCache.resolveDefaultFolderId(app, uidL)
            }
            // Id of the synthetic unassigned row, used only when no Default id can be resolved.
            val synthUnassignedId = -2L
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

        val prefsReserved = withContext(Dispatchers.IO) { TranslationListCache.readPrefsDefaultFolderId(app, uidL) }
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
        _uiState.value = _uiState.value.copy(
            translationHistoryError = historyErrMsg,
            translationFolders = mergedFolders,
            translationFoldersLoading = false,
            translationHistories = mergedHist,
            translationHistoriesLoading = false,
            translationFolderCounts = mergedCounts,
            translationHistoriesServerTotal = mergedServerTotal
        )
        // Folders are always cached. Histories are cached here only after an inline full sync; the
        // background job writes its own result.
        withContext(Dispatchers.IO) {
            TranslationListCache.writeFolders(app, uidL, mergedFolders)
            if (historiesAuthoritative) TranslationListCache.writeHistories(app, uidL, mergedHist)
        }
    }
}
