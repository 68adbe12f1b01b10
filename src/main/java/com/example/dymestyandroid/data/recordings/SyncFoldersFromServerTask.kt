/*
 * Pulls the user's folders from the server page by page, normalizes each entry and upserts it
 * through the repository, then asks the repository to reconcile local folders against the codes
 * seen. Paging stops on the last page, at the reported page count, or at the first failed request.
 * Reconciliation runs only if every page was fetched and at least one code was collected.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserFolderListReq
import com.example.dymestyandroid.api.handle

import timber.log.Timber

/** 分页拉取服务器文件夹并写入本地，在 [RecordingRepository.syncFoldersFromServer] 里调用。 */
internal class SyncFoldersFromServerTask(
    private val uid: Int,
    private val repository: RecordingRepository,
    private val pageSize: Int,
) {
    suspend fun run(): RecordingRepository.SyncFoldersFromServerResult {
        // A non-positive uid returns zero counts without any request.
        if (uid <= 0) return RecordingRepository.SyncFoldersFromServerResult(0, 0)
        var page = 1
        var totalApplied = 0
        val serverCodes = LinkedHashSet<String>()
        var fetchFailed = false
        do {
            // A failed request breaks the loop, keeping pages already applied; reconciliation
            // is then skipped, since the collected codes are incomplete.
            val body = runCatching {
                handle(
                    ApiProvider.service.listFolders(
                        UserFolderListReq(
                            pageNum = page,
                            pageSize = pageSize,
                        ),
                    ),
                )
            }.onFailure {
                fetchFailed = true
                Timber.tag("RecordingRepository").e(it, "%s", "syncFoldersFromServer listFolders failed page=$page")
            }.getOrElse { break }

            val data = body.data
            val content = data?.content ?: emptyList()
            // With no data, totalPages falls back to the current page and last to true, so the
            // loop ends.
            val totalPages = data?.totalPages?.toInt() ?: page
            val isLast = data?.last ?: true

            for (item in content) {
                val displayName = item.groupName.trim()
                val codeTrim = item.groupCode.trim()
                // A default-like name or a code of "Default" maps both the stored name and the
                // code to "Default".
                val useDefault = repository.isDefaultLike(displayName) ||
                    codeTrim.equals("Default", ignoreCase = true)
                val persistedName = if (useDefault) "Default" else displayName
                val serverCode = if (useDefault) "Default" else codeTrim
                // Entries with a blank name or code are skipped and not counted.
                if (persistedName.isBlank() || serverCode.isBlank()) continue
                serverCodes.add(serverCode)
                repository.upsertFolderFromServer(
                    uid = uid,
                    serverGroupCode = serverCode,
                    serverGroupName = persistedName,
                    serverFileCount = item.fileCount,
                    serverCreatedAt = repository.parseServerTimeToMillis(item.createdAt),
                )
                totalApplied++
            }

            // On page 2 of 3 with last false, more is true and the next fetch uses page 3.
            val more = !isLast && page < totalPages
            page++
        } while (more)
        if (!fetchFailed && serverCodes.isNotEmpty()) {
            repository.reconcileFoldersRemovedOnServer(uid, serverCodes)
        }
        // Page ends one past the pages handled; a first-page failure gives 0, which is raised to
        // 1.
        return RecordingRepository.SyncFoldersFromServerResult(
            lastPageNum = (page - 1).coerceAtLeast(1),
            syncedFolderCount = totalApplied,
        )
    }
}
