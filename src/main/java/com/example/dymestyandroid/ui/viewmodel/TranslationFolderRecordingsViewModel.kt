/*
 * Drives a screen that lists the translation histories of one folder. It shows cached histories
 * from TranslationListCache at once, then fetches pages of PAGE_SIZE from the API and merges them
 * back into the cache. State reaches the UI through the uiState StateFlow, and one-off signals go
 * through the effects SharedFlow. Every state change goes through setState, so coroutines running
 * at the same time update it atomically. loadInitial must run before loadNextPage, because paging
 * continues from lastLoadedPage, which only loadInitial moves off 0. The class also runs a
 * cancellable remote content search, builds lists of folders to move items into, and keeps cached
 * folderIds in step with moves.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.FolderCatalogEvents
import com.example.dymestyandroid.storage.FolderCatalogRefreshKind
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.TranslationPageResponse
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.HistoryContentSearchOutcome
import com.example.dymestyandroid.ui.trimHistorySearchHitsForUi
import com.example.dymestyandroid.utils.NetworkUtils
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the caller's context for strings and toasts, while cache and network-quality calls use its
 * application context.
 */
class TranslationFolderRecordingsViewModel(
    internal val context: Context
) : ViewModel() {

    companion object {
        private const val DEFAULT_TRANSLATION_FOLDER_NAME = "Default"
        /**
         * Page size for history requests; a page shorter than this ends paging in both loadInitial
         * and loadNextPage.
         */
        private const val PAGE_SIZE = 20
    }

    internal val service = ApiProvider.service
    internal val appCtx = context.applicationContext

    internal val _uiState = MutableStateFlow(TranslationFolderRecordingsUiState())
    val uiState: StateFlow<TranslationFolderRecordingsUiState> = _uiState.asStateFlow()

    /**
     * An extra buffer of 16 lets emit go on without suspending while collectors lag. There is no
     * replay, so an effect emitted while nothing collects is dropped.
     */
    private val _effects = MutableSharedFlow<TranslationFolderRecordingsEffect>(extraBufferCapacity = 16)
    val effects: SharedFlow<TranslationFolderRecordingsEffect> = _effects.asSharedFlow()

    /** 选择移动文件夹时排除的当前目录 id */
    internal var moveTargetsExcludeFolderId: Long? = null

    /**
     * Only one content search runs at a time: searchRemote cancels the previous job before it
     * launches a new one, and onCleared cancels the last one.
     */
    private var contentSearchJob: Job? = null

    override fun onCleared() {
        super.onCleared()
        contentSearchJob?.cancel()
    }

    /**
     * update applies the transform in a compare-and-set loop, so it may run more than once and
     * must stay free of side effects.
     */
    internal fun setState(transform: (TranslationFolderRecordingsUiState) -> TranslationFolderRecordingsUiState) {
        _uiState.update(transform)
    }

    /** One-off snackbar message for the screen (collected by ShowSnackbarCollector). */
    internal suspend fun emitSnackbar(message: String) {
        _effects.emit(TranslationFolderRecordingsEffect.ShowSnackbar(message))
    }

    private fun showToast(message: String) {
        // Main.immediate shows the toast at once when already on the main thread and otherwise
        // posts it there, so code on IO dispatchers can call this.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ToastUtils.showShort(context, message)
        }
    }

    /** Good 时放行；Weak/Offline 时发出弱网提示并返回 false */
    fun ensureNetworkForOpenHistory(): Boolean {
        // The alert is emitted from a launched coroutine, so this function returns its Boolean at
        // once without waiting for the effect to be collected.
        return when (NetworkUtils.currentQuality(appCtx)) {
            NetworkQuality.Good -> true
            NetworkQuality.Weak, NetworkQuality.Offline -> {
                viewModelScope.launch {
                    _effects.emit(TranslationFolderRecordingsEffect.ShowWeakNetworkAlert)
                }
                false
            }
        }
    }

    /**
     * Resets paging and shows the cached items for the folder first, then replaces them with page
     * 1 merged into the cache. If the request fails, the cached items stay, and an error shows
     * only when there were none.
     */
    fun loadInitial(translationFolderId: Long) {
        viewModelScope.launch {
            setState {
                it.copy(
                    loading = true,
                    loadingMore = false,
                    hasMore = false,
                    remoteTotal = 0L,
                    lastLoadedPage = 0,
                    error = null
                )
            }
            // A missing user reads as id 0, which skips every cache read and write below.
            val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
            val cachedRaw = if (userId <= 0L) emptyList() else withContext(Dispatchers.IO) { TranslationListCache.loadHistories(appCtx, userId) }

            val canonicalDefaultId = if (userId <= 0L) null else withContext(Dispatchers.IO) { TranslationListCache.loadDefaultFolderId(appCtx, userId) }
            // 仅当当前目录就是默认文件夹时才传入默认文件夹 id
            val defMatch = canonicalDefaultId?.takeIf { it == translationFolderId && translationFolderId != -2L }

            // For folder -2, cached items with a null or 0 folderId are kept. Any other id goes
            // through the cache's folder filter, which gets defMatch only when this folder is the
            // cached default folder.
            val cachedFiltered = if (translationFolderId == -2L) {
                cachedRaw.filter { h -> h.folderId == null || h.folderId == 0L }
            } else {
                TranslationListCache.filterHistoriesForFolder(cachedRaw, translationFolderId, defMatch)
            }

            setState {
                it.copy(
                    loading = false,
                    items = dedupeById(cachedFiltered)
                )
            }

            val first = fetchPage(translationFolderId, 1)
            // Null covers both a thrown request and a non-200 code, as produced by fetchPage.
            if (first == null) {
                if (cachedFiltered.isEmpty()) {
                    setState {
                        it.copy(
                            loading = false,
                            error = context.getString(R.string.common_request_failed)
                        )
                    }
                } else {
                    setState { it.copy(loading = false) }
                }
                return@launch
            }
            val list = first.data?.records.orEmpty()
            val total = first.data?.total ?: list.size.toLong()
            // More pages exist only if this page was full and the total is unknown (0 or less) or
            // larger than the page. Example: 20 records with total 45 gives true, while 20 records
            // with total 20 gives false.
            val hasMore = list.size >= PAGE_SIZE && (total <= 0L || list.size < total)
            val complete = !hasMore

            // 以接口数据为准合并本地缓存
            val merged = TranslationListCache.mergeHistoriesOnlinePreferred(
                cachedRaw, list, translationFolderId, complete, defMatch
            )
            val nextFiltered = TranslationListCache.filterHistoriesForFolder(merged, translationFolderId, defMatch)
            // While the list is incomplete, only the filtered items are upserted by id. Once it is
            // complete, the whole merged list overwrites the stored histories.
            if (!complete) {
                persistCache(nextFiltered)
            } else {
                withContext(Dispatchers.IO) {
                    val uid = UserPrefs.loadUser(appCtx)?.id ?: 0L
                    if (uid > 0L) TranslationListCache.saveHistories(appCtx, uid, merged)
                }
            }
            val finalItems = dedupeById(nextFiltered)
            setState {
                it.copy(
                    loading = false,
                    items = finalItems,
                    hasMore = hasMore,
                    remoteTotal = total,
                    lastLoadedPage = if (list.isNotEmpty()) 1 else 0,
                    error = null
                )
            }
        }
    }

    /**
     * Appends the page after lastLoadedPage. It returns at once while any load runs, when hasMore
     * is false, or before loadInitial has loaded a non-empty first page.
     */
    fun loadNextPage(translationFolderId: Long) {
        viewModelScope.launch {
            // This snapshot is the base the new page is appended to, and its remoteTotal is the
            // fallback when the response has no total.
            val cur = _uiState.value
            if (cur.loading || cur.loadingMore) return@launch
            if (!cur.hasMore) return@launch
            val last = cur.lastLoadedPage
            if (last <= 0) return@launch
            setState { it.copy(loadingMore = true) }
            val nextPage = last + 1
            val resp = fetchPage(translationFolderId, nextPage)
            if (resp == null) {
                setState { it.copy(loadingMore = false) }
                return@launch
            }
            val newItems = resp.data?.records.orEmpty()
            // dedupeById drops repeated ids and re-sorts by createdAt descending, so a record
            // returned on two pages appears once.
            val merged = dedupeById(cur.items + newItems)
            val total = resp.data?.total ?: cur.remoteTotal
            // Unlike loadInitial, this compares the total with the merged count. Example: 40
            // shown, 20 new and total 60 gives 60 < 60, which is false, so paging stops.
            val hasMore = newItems.size >= PAGE_SIZE && (total <= 0L || merged.size < total)
            if (hasMore) {
                persistCache(merged)
            } else {
                // After the last page, the stored histories are merged with the whole loaded list
                // as a complete set and saved. This is the same path loadInitial takes when one
                // page holds everything.
                val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
                val canonicalDefaultId = if (userId <= 0L) null else withContext(Dispatchers.IO) { TranslationListCache.loadDefaultFolderId(appCtx, userId) }
                val defMatch = canonicalDefaultId?.takeIf { it == translationFolderId && translationFolderId != -2L }
                val diskOld = if (userId <= 0L) emptyList() else withContext(Dispatchers.IO) { TranslationListCache.loadHistories(appCtx, userId) }
                val mergedFull = TranslationListCache.mergeHistoriesOnlinePreferred(
                    diskOld, merged, translationFolderId, true, defMatch
                )
                withContext(Dispatchers.IO) {
                    if (userId > 0L) TranslationListCache.saveHistories(appCtx, userId, mergedFull)
                }
            }
            setState {
                it.copy(
                    loadingMore = false,
                    items = merged,
                    remoteTotal = total,
                    hasMore = hasMore,
                    lastLoadedPage = nextPage
                )
            }
        }
    }

    fun onSearchQueryChanged(query: String) {
        setState {
            it.copy(
                searchQuery = query
            )
        }
    }

    fun onSearchTypeChanged(type: String) {
        setState {
            it.copy(
                remoteSearchType = type
            )
        }
    }

    /**
     * Searches history content for the trimmed query across pages on IO. A blank query clears the
     * hits, and a query over 128 characters sets an error without making any request.
     */
    fun searchRemote(translationFolderId: Long) {
        contentSearchJob?.cancel()
        contentSearchJob = viewModelScope.launch {
            val q = _uiState.value.searchQuery.trim()
            if (q.isEmpty()) {
                setState { it.copy(remoteHits = null, remoteSearchLoading = false, remoteSearchError = null) }
                return@launch
            }
            if (q.length > 128) {
                setState {
                    it.copy(
                        remoteHits = emptyList(),
                        remoteSearchLoading = false,
                        remoteSearchError = context.getString(R.string.search_keyword_too_long)
                    )
                }
                return@launch
            }
            setState { it.copy(remoteSearchLoading = true, remoteSearchError = null) }
            // Folder -2 searches without a folderId, just as fetchPage requests without one.
            val fid = if (translationFolderId == -2L) null else translationFolderId
            try {
                val outcome: HistoryContentSearchOutcome = withContext(Dispatchers.IO) {
                    searchRemoteOutcome(q, fid)
                }
                // Throws if a newer search cancelled this job during the request, so a stale
                // outcome is never written.
                ensureActive()
                // If the query text changed while the search ran, its result is dropped and only
                // the loading flag is cleared.
                if (_uiState.value.searchQuery.trim() != q) {
                    setState { it.copy(remoteSearchLoading = false) }
                    return@launch
                }
                if (outcome.succeeded) {
                    setState {
                        it.copy(
                            remoteSearchLoading = false,
                            remoteSearchError = null,
                            remoteHits = trimHistorySearchHitsForUi(outcome.hits)
                        )
                    }
                } else {
                    setState {
                        it.copy(
                            remoteSearchLoading = false,
                            remoteSearchError = outcome.errorMessage ?: context.getString(R.string.common_request_failed),
                            remoteHits = emptyList()
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so the job ends as cancelled instead of falling into the generic
                // handler below and showing an error.
                throw e
            } catch (_: Exception) {
                // For other failures the error is shown only while the query still matches the one
                // searched.
                val currentQuery = _uiState.value.searchQuery.trim()
                if (currentQuery == q) {
                    setState {
                        it.copy(
                            remoteSearchLoading = false,
                            remoteSearchError = context.getString(R.string.common_request_failed),
                            remoteHits = emptyList()
                        )
                    }
                } else {
                    setState { it.copy(remoteSearchLoading = false) }
                }
            }
        }
    }

    fun deleteHistories(translationFolderId: Long, selectedIds: Set<Long>) {
        // The removal happens in removeHistories, which receives this view model and the current
        // folder id.
        viewModelScope.launch { DeleteHistoriesCoroutine(this@TranslationFolderRecordingsViewModel, selectedIds, translationFolderId)() }
    }

    fun renameHistory(translationFolderId: Long, item: TranslationHistoryItemDto, newName: String) {
        viewModelScope.launch { renameHistoryRemote(newName, this@TranslationFolderRecordingsViewModel, translationFolderId, item) }
    }

    fun moveHistories(translationFolderId: Long, selectedIds: Set<Long>, targetFolderId: Long?) {
        // moveHistoriesRemote gets the selected ids and the target folder, but not the current
        // folder id.
        viewModelScope.launch { moveHistories(selectedIds, targetFolderId) }
    }

    /**
     * Shows move targets built from cached folders at once, then replaces them with the fetched
     * list. The spinner shows only when the cache gave no targets.
     */
    fun loadMoveTargets(currentFolderId: Long) {
        moveTargetsExcludeFolderId = currentFolderId
        viewModelScope.launch {
            val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
            if (userId <= 0L) {
                showToast(context.getString(R.string.common_invalid_user))
                return@launch
            }
            val (cached, defIdCached) = withContext(Dispatchers.IO) {
                TranslationListCache.loadFolders(appCtx, userId) to TranslationListCache.loadDefaultFolderId(appCtx, userId)
            }
            val cachedDefIdFast = resolveQuickDefaultFolderId(cached, defIdCached)
            val cacheTargets = buildMoveTargets(cached, cachedDefIdFast, currentFolderId)
            setState {
                it.copy(
                    moveTargetsLoading = cacheTargets.isEmpty(),
                    moveTargets = cacheTargets
                )
            }

            // fromNetwork is false only when page 1 failed. An empty network list falls back to
            // the cached folders.
            val (networkList, fromNetwork) = fetchTranslationFoldersAllPages()
            val list = when {
                fromNetwork && networkList.isNotEmpty() -> networkList
                networkList.isNotEmpty() -> networkList
                else -> cached
            }
            // The folder cache is overwritten only by a successful, non-empty fetch.
            if (fromNetwork && networkList.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    TranslationListCache.saveFolders(appCtx, userId, networkList)
                }
            }
            // The default id is read again after the save, with the quick value as the fallback
            // when none is stored.
            val newDefId = withContext(Dispatchers.IO) { TranslationListCache.loadDefaultFolderId(appCtx, userId) }
            val defIdForTargets = newDefId ?: cachedDefIdFast
            setState {
                it.copy(
                    moveTargetsLoading = false,
                    moveTargets = buildMoveTargets(list, defIdForTargets, currentFolderId)
                )
            }
        }
    }

    /**
     * Default 文件夹 id 快速解析：
     * 1. 先从 cachedFolders 中按名称找 Default
     * 2. 如果找不到，用 cachedDefId
     */
    private fun resolveQuickDefaultFolderId(cachedFolders: List<TranslationFolderDto>, cachedDefId: Long?): Long? {
        // Example: folders Work with id 5 and default with id 9, plus a cachedDefId of 3, gives 9,
        // because the name match ignores case and wins over the cached id.
        return cachedFolders.firstOrNull {
            it.folderName.equals(DEFAULT_TRANSLATION_FOLDER_NAME, ignoreCase = true)
        }?.id ?: cachedDefId
    }

    /**
     * Returns every folder read so far and whether page 1 succeeded. A failure on a later page
     * keeps the rows already fetched and still reports true.
     */
    private suspend fun fetchTranslationFoldersAllPages(): Pair<List<TranslationFolderDto>, Boolean> {
        val folderPageSize = 20
        suspend fun fetchFolderPage(pageNum: Int, pageSize: Int) =
            runCatching {
                handle(service.listTranslationFolders(TranslationFolderListReq(pageNum, pageSize)))
            }.getOrNull()

        val first = withContext(Dispatchers.IO) { fetchFolderPage(1, folderPageSize) }
        // A non-200 code counts as a failure just like a thrown request.
        if (first == null || first.code != 200) {
            return emptyList<TranslationFolderDto>() to false
        }
        val pageRows = first.data?.records.orEmpty()
        val total = first.data?.total ?: 0L
        val out = ArrayList<TranslationFolderDto>(pageRows.size.coerceAtLeast(folderPageSize))
        out.addAll(pageRows)
        if (pageRows.isEmpty()) {
            return out to true
        }
        // With a known total, pages are read until the count reaches it, a page comes back short
        // or empty, a request fails, or page 200 is passed. Example: total 45 reads pages 1, 2 and
        // 3, with 20, 20 and 5 rows.
        if (total > 0L) {
            var fetched = pageRows.size
            var pageNum = 2
            val maxPages = 200
            while (fetched < total && pageNum <= maxPages) {
                val pageResp = withContext(Dispatchers.IO) { fetchFolderPage(pageNum, folderPageSize) }
                if (pageResp == null || pageResp.code != 200) break
                val rows = pageResp.data?.records.orEmpty()
                if (rows.isEmpty()) break
                out.addAll(rows)
                fetched += rows.size
                if (rows.size < folderPageSize) break
                pageNum++
            }
        } else if (pageRows.size >= folderPageSize) {
            var pageNum = 2
            val maxPages = 200
            while (pageNum <= maxPages) {
                val pageResp = withContext(Dispatchers.IO) { fetchFolderPage(pageNum, folderPageSize) }
                if (pageResp == null || pageResp.code != 200) break
                val rows = pageResp.data?.records.orEmpty()
                if (rows.isEmpty()) break
                out.addAll(rows)
                if (rows.size < folderPageSize) break
                pageNum++
            }
        }
        return out to true
    }

    fun createTranslationFolder(name: String, onSuccess: () -> Unit) {
        viewModelScope.launch { createFolder(name, onSuccess) }
    }

    /**
     * A null or blank createdAt is filled with the current epoch milliseconds as text; other
     * folders are returned unchanged.
     */
    internal fun ensureTranslationFolderCreatedAt(folder: TranslationFolderDto): TranslationFolderDto {
        if (!folder.createdAt.isNullOrBlank()) return folder
        return folder.copy(createdAt = System.currentTimeMillis().toString())
    }

    /**
     * Any thrown exception and any response whose code is not 200 both become null, so callers
     * only ever see successful pages.
     */
    private suspend fun fetchPage(
        translationFolderId: Long,
        pageNum: Int
    ): ApiResponse<TranslationPageResponse<TranslationHistoryItemDto>>? {
        return withContext(Dispatchers.IO) {
            runCatching {
                val fid = if (translationFolderId == -2L) null else translationFolderId
                handle(
                    service.listTranslationHistories(
                        TranslationHistoryListReq(pageNum = pageNum, pageSize = PAGE_SIZE, folderId = fid)
                    )
                )
            }.getOrNull()
        }?.takeIf { it.code == 200 }
    }

    /**
     * Keeps the first occurrence of each id, then sorts by createdAt descending. The sort is
     * stable, so items with equal createdAt keep their input order.
     */
    internal fun dedupeById(list: List<TranslationHistoryItemDto>): List<TranslationHistoryItemDto> {
        val seen = HashSet<Long>()
        val out = ArrayList<TranslationHistoryItemDto>()
        for (x in list) if (seen.add(x.id)) out.add(x)
        return out.sortedByDescending { it.createdAt }
    }

    /**
     * Builds label and id pairs. The default folder comes first under the localized default label
     * when its id is known, followed by folders with positive ids. Each id is kept once at its
     * first position, and excludeFolderId is dropped, except that -2 removes nothing. Example:
     * default id 9, folders Work with id 5 and Default with id 9, and 5 excluded gives only the
     * default label with 9.
     */
    private fun buildMoveTargets(
        folders: List<TranslationFolderDto>,
        defIdFromCache: Long?,
        excludeFolderId: Long
    ): List<Pair<String, Long>> {
        val out = ArrayList<Pair<String, Long>>()
        if (defIdFromCache != null) {
            out.add(context.getString(R.string.file_default) to defIdFromCache)
        }
        for (f in folders) {
            if (f.id > 0L) {
                val label = if (defIdFromCache != null && f.id == defIdFromCache) {
                    context.getString(R.string.file_default)
                } else {
                    f.folderName
                }
                out.add(label!! to f.id)
            }
        }
        val seen = HashSet<Long>()
        val deduped = out.filter { seen.add(it.second) }
        return deduped.filter { (_, id) ->
            when (excludeFolderId) {
                -2L -> id != null
                else -> id == null || id != excludeFolderId
            }
        }
    }

    /**
     * Upserts items into the stored histories by id on IO and keeps stored items that are not in
     * the list. It runs as its own coroutine, so callers do not wait for the write.
     */
    private fun persistCache(items: List<TranslationHistoryItemDto>) {
        viewModelScope.launch(Dispatchers.IO) {
            val me = UserPrefs.loadUser(appCtx)
            val userId = me?.id ?: 0L
            if (userId <= 0L) return@launch
            val currentMap = TranslationListCache.loadHistories(appCtx, userId)
            val merged = currentMap.associateBy { it.id }.toMutableMap()
            for (it in items) merged[it.id] = it
            TranslationListCache.saveHistories(appCtx, userId, merged.values.toList())
        }
    }

    /**
     * Sets folderId to the target on cached histories whose ids are selected and leaves all others
     * alone; a null target stores a null folderId.
     */
    internal suspend fun updateCacheFolderIds(selectedIds: Set<Long>, targetFolderId: Long?) {
        val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
        if (userId <= 0L) return
        val cached = TranslationListCache.loadHistories(appCtx, userId)
        val updated = cached.map {
            if (selectedIds.contains(it.id)) it.copy(folderId = targetFolderId) else it
        }
        TranslationListCache.saveHistories(appCtx, userId, updated)
    }

    /**
     * Restores the selected cached histories from originalItems by id. A selected id that is
     * missing from originalItems keeps its current cached entry.
     */
    internal suspend fun revertCacheFolderIds(selectedIds: Set<Long>, originalItems: List<TranslationHistoryItemDto>) {
        val userId = UserPrefs.loadUser(appCtx)?.id ?: 0L
        if (userId <= 0L) return
        val map = originalItems.associateBy { it.id }
        val cached = TranslationListCache.loadHistories(appCtx, userId)
        val reverted = cached.map {
            if (selectedIds.contains(it.id)) map[it.id] ?: it else it
        }
        TranslationListCache.saveHistories(appCtx, userId, reverted)
    }
}
