/*
 * Loads every translation folder through the paged list request and returns the folders, a success
 * flag and an optional server message as a Triple. Only the first page can make the result a
 * failure. Later pages are fetched one at a time on the IO dispatcher, up to page 200, and any
 * failure there just stops paging and keeps what was already collected.
 */
package com.example.dymestyandroid.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.TranslationFolderDto
import com.example.dymestyandroid.api.TranslationFolderListReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordTabViewModel : ViewModel() {

    /**
     * Built once per view model and shared by every page request.
     */
    private val service = RetrofitClient.getRetrofitInstance().create(Service::class.java)

    companion object {
        private const val TRANSLATION_HISTORY_ROOT_REMOTE_ID = 0L

        /** 文件夹 id 为空或为 0（历史根目录）时返回 true。 */
        fun isTranslationHistoryRootDefaultOrUnassigned(folderId: Long?): Boolean =
            folderId == null || folderId == TRANSLATION_HISTORY_ROOT_REMOTE_ID

        /** 按当前 tab（Recording / History）返回允许的筛选类型。 */
        fun allowedSearchTypesForSubTab(subTab: String): Set<String> =
            if (subTab.equals("History", ignoreCase = true)) HISTORY_SEARCH_TYPES else RECORDING_SEARCH_TYPES
    }

    /**
     * 拉取文件夹列表（逐页请求，最多到第 200 页）。
     */
    suspend fun fetchTranslationFoldersAllPages(pageSize: Int): Triple<List<TranslationFolderDto>, Boolean, String?> {
        // Any exception from the request or from handle() becomes null, which yields an empty
        // failure result with no message.
        val first = withContext(Dispatchers.IO) {
            kotlin.runCatching {
                service.listTranslationFolders(TranslationFolderListReq(1, pageSize)).handle()
            }.getOrNull()
        } ?: return Triple(emptyList(), false, null)
        if (first.code != 200) {
            // A blank server message is returned as null.
            return Triple(emptyList(), false, first.message.takeIf { it.isNotBlank() })
        }
        val firstData = first.data
        val firstRecords = firstData?.records ?: emptyList()
        val totalFromServer = firstData?.total ?: 0L
        val all = ArrayList<TranslationFolderDto>(maxOf(firstRecords.size, pageSize))
        all.addAll(firstRecords)
        // An empty first page counts as success with no folders, whatever total says.
        if (firstRecords.isEmpty()) return Triple(all, true, null)

        // total 未知时，只要上一页是满页就继续请求下一页。
        if (totalFromServer <= 0L) {
            // When total is unknown, a first page shorter than pageSize is taken as the only page.
            if (firstRecords.size >= pageSize) {
                var page = 2
                while (page <= 200) {
                    val resp = withContext(Dispatchers.IO) {
                        kotlin.runCatching {
                            service.listTranslationFolders(TranslationFolderListReq(page, pageSize)).handle()
                        }.getOrNull()
                    } ?: break
                    if (resp.code != 200) break
                    val list = resp.data?.records ?: emptyList()
                    if (list.isEmpty()) break
                    all.addAll(list)
                    if (list.size < pageSize) break
                    page++
                }
            }
            return Triple(all, true, null)
        }

        var collected = firstRecords.size
        // Example: total 45 and pageSize 20 give page 1 with 20 and page 2 with 20, so collected
        // is 40. Page 3 brings 5, which is short, so the loop stops with all 45.
        if (collected < totalFromServer) {
            var page = 2
            while (page <= 200) {
                val resp = withContext(Dispatchers.IO) {
                    kotlin.runCatching {
                        service.listTranslationFolders(TranslationFolderListReq(page, pageSize)).handle()
                    }.getOrNull()
                } ?: break
                if (resp.code != 200) break
                val list = resp.data?.records ?: emptyList()
                if (list.isEmpty()) break
                all.addAll(list)
                collected += list.size
                if (list.size < pageSize) break
                page++
                if (collected >= totalFromServer) break
            }
        }
        // Still reports success when a later page failed, so the list may be partial.
        return Triple(all, true, null)
    }
}
