/*
 * Loads translation history for a record tab through Service and summarizes it by folder.
 * fetchTranslationHistoryPage requests one page on the IO dispatcher and returns null on failure.
 * aggregateTranslationHistoryAllPagesRemote takes the first page and walks the later pages in
 * order, adding each batch to one list and to per-folder counts. The result is returned as a
 * TranslationHistoryRemoteAggregate. loadTranslationHistoryTab is the public entry point and runs
 * the load in viewModelScope.
 */
package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.api.TranslationHistoryListReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordTabViewModel(internal val service: Service) : ViewModel() {

    companion object {
        /** True when the folder id stands for no folder (null or 0). */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == 0L

        /**
         * Search types allowed for a sub-tab: the history set for "History" (any case),
         * otherwise the recording set.
         */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> =
            if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES
    }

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
    private suspend fun aggregateTranslationHistoryAllPagesRemote(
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
}
