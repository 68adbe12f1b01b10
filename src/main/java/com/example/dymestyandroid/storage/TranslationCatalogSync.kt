/*
 * Gathers the data behind translation favourite badge counts. refreshFoldersAndHistoriesForBadges
 * first loads the user's cached folders and histories. When offline, it counts from that cache.
 * When online, it pages through the remote folder and history lists. It replaces the cached
 * folders only when the remote list is non-empty, and merges remote histories into the cache only
 * when the first history page returns code 200. Both paging paths share PAGE_SIZE and MAX_PAGES
 * and stop on a failed, empty or short page, keeping the pages already gathered. Counts always
 * come from the final history list.
 */
package com.example.dymestyandroid.storage

import android.content.Context

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.utils.NetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 「有网则全量同步文件夹与历史、无网读盘」逻辑，用于翻译收藏角标计数。
 */
object TranslationCatalogSync {

    /**
     * Page size sent with every folder and history request; any page shorter than this is treated
     * as the last one.
     */
    private const val PAGE_SIZE = 20

    /** 分页拉取的最大页数。 */
    private const val MAX_PAGES = 500

    /**
     * Folders and histories as finally used, the per-folder item counts, and the second value
     * returned by folderCountsFromHistoryList.
     */
    data class RefreshResult(
        val folders: List<TranslationFolderDto>,
        val mergedHistories: List<TranslationHistoryItemDto>,
        val countByFolderId: Map<Long, Int>,
        val nullOrZeroFolderCount: Int,
    )

    suspend fun refreshFoldersAndHistoriesForBadges(
        context: Context,
        uidL: Long,
    ): RefreshResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        /**
         * Cached values load first, so they are both the offline result and the fallback when a
         * remote call fails.
         */
        var folders = TranslationListCache.loadFolders(app, uidL)
        var histories = TranslationListCache.loadHistories(app, uidL)
        if (!NetworkUtils.isNetworkAvailable(app)) {
            val (byId, zero) = TranslationListCache.folderCountsFromHistoryList(histories)
            return@withContext RefreshResult(folders, histories, byId, zero)
        }
        /**
         * An empty result, whether from a failure or a truly empty remote list, leaves the cached
         * folders in use and unsaved.
         */
        val fromRemoteFolders = fetchTranslationFoldersAllPages()
        if (fromRemoteFolders.isNotEmpty()) {
            folders = fromRemoteFolders
            TranslationListCache.saveFolders(app, uidL, fromRemoteFolders)
        }
        /**
         * Exceptions from the call or from handle() become null here, so a network error falls
         * through to the cached histories.
         */
        val histPage = runCatching {
            ApiProvider.service.listTranslationHistories(
                TranslationHistoryListReq(pageNum = 1, pageSize = PAGE_SIZE, null)
            ).handle()
        }.getOrNull()
        if (histPage != null && histPage.code == 200) {
            val data = histPage.data
            // A null data field counts as no records and total 0; with no first-page records,
            // aggregateHistoryAllPages returns an empty list at once.
            val first = data?.records ?: emptyList()
            val total = data?.total ?: 0L
            val fullRemote = aggregateHistoryAllPages(first, total)
            // The remote list is merged with the cache rather than replacing it, and the merged
            // list is what gets saved.
            val merged = TranslationListCache.mergeHistoriesRemoteFullPreferOnline(histories, fullRemote)
            histories = merged
            TranslationListCache.saveHistories(app, uidL, merged)
        }
        val (byId, zero) = TranslationListCache.folderCountsFromHistoryList(histories)
        RefreshResult(folders, histories, byId, zero)
    }

    suspend fun fetchTranslationFoldersAllPages(): List<TranslationFolderDto> {
        val first = runCatching {
            ApiProvider.service.listTranslationFolders(
                TranslationFolderListReq(pageNum = 1, pageSize = PAGE_SIZE)
            ).handle()
        }.getOrNull()
        // Any failure on page 1 yields an empty list, which the caller treats as keeping the
        // cache.
        if (first == null || first.code != 200) return emptyList()
        val firstData = first.data
        val firstRecords = firstData?.records ?: emptyList()
        val total = firstData?.total ?: 0L
        // Capacity is at least one page; for example, 3 first records still reserve 20 slots.
        val all = ArrayList<TranslationFolderDto>(firstRecords.size.coerceAtLeast(PAGE_SIZE))
        all.addAll(firstRecords)
        if (firstRecords.isEmpty()) return all
        // A total of zero or less is treated as unknown.
        if (total <= 0L) {
            // 总数未知时，只要上一页满页就继续拉取
            var pageNum = 2
            // The loop runs only if page 1 was full. It then stops at a failed, empty or short
            // page, or after page MAX_PAGES. For example, pages of 20, 20 and 7 end after page 3
            // with 47 folders.
            while (firstRecords.size >= PAGE_SIZE && pageNum <= MAX_PAGES) {
                val page = fetchTranslationFolderPage(pageNum) ?: break
                if (page.isEmpty()) break
                all.addAll(page)
                if (page.size < PAGE_SIZE) break
                pageNum++
            }
            return all
        }
        var loaded = firstRecords.size
        var pageNum = 2
        // With total 45, page 1 gives 20 and page 2 brings loaded to 40. Page 3 gives 5, and the
        // loop ends at 45. A short page also ends it even while loaded is below total.
        while (loaded < total && pageNum <= MAX_PAGES) {
            // A failed page stops paging but keeps the records already gathered.
            val page = fetchTranslationFolderPage(pageNum) ?: break
            if (page.isEmpty()) break
            all.addAll(page)
            loaded += page.size
            if (page.size < PAGE_SIZE) break
            pageNum++
        }
        return all
    }

    /**
     * Returns null on an exception or a non-200 code, and an empty list when data or records is
     * null; both stop the caller's loop.
     */
    private suspend fun fetchTranslationFolderPage(pageNum: Int): List<TranslationFolderDto>? {
        val resp = runCatching {
            ApiProvider.service.listTranslationFolders(
                TranslationFolderListReq(pageNum = pageNum, pageSize = PAGE_SIZE)
            ).handle()
        }.getOrNull()
        if (resp == null || resp.code != 200) return null
        return resp.data?.records ?: emptyList()
    }

    /**
     * Takes page 1 from the caller, who has already requested it, and fetches from page 2 onward
     * under the same stopping rules as folder paging.
     */
    suspend fun aggregateHistoryAllPages(
        firstPageRecords: List<TranslationHistoryItemDto>,
        totalHint: Long,
    ): List<TranslationHistoryItemDto> {
        val all = ArrayList<TranslationHistoryItemDto>(firstPageRecords.size.coerceAtLeast(PAGE_SIZE))
        all.addAll(firstPageRecords)
        if (firstPageRecords.isEmpty()) return all
        if (totalHint <= 0L) {
            // 总数未知时，只要上一页满页就继续拉取
            var pageNum = 2
            while (firstPageRecords.size >= PAGE_SIZE && pageNum <= MAX_PAGES) {
                val page = fetchTranslationHistoryPage(pageNum) ?: break
                if (page.isEmpty()) break
                all.addAll(page)
                if (page.size < PAGE_SIZE) break
                pageNum++
            }
            return all
        }
        var loaded = firstPageRecords.size
        var pageNum = 2
        // Pages past MAX_PAGES are never requested, so at most 500 × 20 = 10,000 histories are
        // gathered.
        while (loaded < totalHint && pageNum <= MAX_PAGES) {
            val page = fetchTranslationHistoryPage(pageNum) ?: break
            if (page.isEmpty()) break
            all.addAll(page)
            loaded += page.size
            if (page.size < PAGE_SIZE) break
            pageNum++
        }
        return all
    }

    /**
     * Same null-versus-empty contract as fetchTranslationFolderPage, with the same null third
     * request argument as page 1.
     */
    private suspend fun fetchTranslationHistoryPage(pageNum: Int): List<TranslationHistoryItemDto>? {
        val resp = runCatching {
            ApiProvider.service.listTranslationHistories(
                TranslationHistoryListReq(pageNum = pageNum, pageSize = PAGE_SIZE, null)
            ).handle()
        }.getOrNull()
        if (resp == null || resp.code != 200) return null
        return resp.data?.records ?: emptyList()
    }
}
