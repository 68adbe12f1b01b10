/*
 * Loads the next page of translation records for one folder, merges it with the rows already shown
 * and returns the new paging state. Page numbers continue from lastLoadedPage. For a signed-in
 * user, a list that is still partial is saved through persistTranslationCache. A complete list is
 * instead merged into the saved translation histories. The titles and durations of the returned
 * items are recorded in AssistantVoiceResourceCache.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.TranslationPrefs
import com.example.dymestyandroid.storage.UserPrefs

suspend fun loadTranslationFilesNextPage(
    lastLoadedPage: Int,
    currentItems: List<VoiceResourcePickItem>,
    remoteTotal: Long,
    context: Context,
    folderId: Long,
): VoiceResourceFilesPage {
    // A page number of zero or less means no first page was loaded, so the input comes back
    // unchanged with hasMore false.
    if (lastLoadedPage <= 0) {
        return VoiceResourceFilesPage(currentItems, hasMore = false, lastLoadedPage = lastLoadedPage, remoteTotal = remoteTotal)
    }
    val app = context.applicationContext
    // With no saved user the id is 0, which skips every cache write below.
    val uid = UserPrefs.loadUser(app)?.id ?: 0L
    val nextPage = lastLoadedPage + 1
    // A null response keeps lastLoadedPage and sets hasMore true, so the next call asks for the
    // same page again.
    val resp = AssistantVoiceResourceCache.fetchTranslationPage(folderId, nextPage) ?: return VoiceResourceFilesPage(
        currentItems,
        hasMore = true,
        lastLoadedPage = lastLoadedPage,
        remoteTotal = remoteTotal,
    )
    val pageRows = resp.data?.records.orEmpty()
    // Items without a translation are dropped before the old and new rows are deduplicated.
    val mergedTr = AssistantVoiceResourceCache.dedupeTranslationRows(currentItems.mapNotNull { it.translation } + pageRows)
    val total = resp.data?.total ?: remoteTotal
    // With 20 rows, total 45 and 40 merged rows, there are more pages. A short page, or a merged
    // size that reaches the total, ends paging, and a total of zero or less is not checked.
    val hasMore = pageRows.size >= 20 && (total <= 0L || mergedTr.size < total)
    if (uid > 0) {
        if (hasMore) {
            AssistantVoiceResourceCache.persistTranslationCache(app, uid, mergedTr)
        } else {
            val defaultFolderServerId = TranslationPrefs.getTranslationDefaultFolderServerId(app, uid)
                ?.takeIf { id -> id == folderId && folderId != -2L }
            val merged = TranslationListCache.mergeHistoriesOnlinePreferred(
                existing = TranslationListCache.loadHistories(app, uid),
                online = mergedTr,
                historyFilterFolderId = folderId,
                isHistoryFolderCategory = true,
                defaultFolderServerId = defaultFolderServerId,
            )
            TranslationListCache.saveHistories(app, uid, merged)
        }
    }
    return VoiceResourceFilesPage(
        items = AssistantVoiceResourceCache.toPickItems(mergedTr).also { items ->
            AssistantVoiceResourceCache.rememberTitles(items)
            AssistantVoiceResourceCache.rememberDurations(items)
        },
        hasMore = hasMore,
        lastLoadedPage = nextPage,
        remoteTotal = total,
    )
}
