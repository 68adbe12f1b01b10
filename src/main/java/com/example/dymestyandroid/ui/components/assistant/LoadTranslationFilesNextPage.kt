/*
 * Fetches the next page of translation records for one folder, merges it into the rows already
 * shown with duplicates removed, and decides whether more pages remain. Pages before the end
 * refresh the translation cache, while the final page is merged into the stored histories. The
 * merged rows become pick items, whose titles and durations are remembered before the new page
 * state is returned.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.TranslationPrefs
import com.example.dymestyandroid.storage.UserPrefs

/**
 * 翻译记录：基于当前文件列表追加拉取下一页（去重、刷新标题/时长索引、写缓存）。
 */
internal suspend fun loadTranslationFilesNextPage(
    lastLoadedPage: Int,
    currentItems: List<VoiceResourcePickItem>,
    remoteTotal: Long,
    context: Context,
    folderId: Long
): VoiceResourceFilesPage {
    // A page counter of zero or below means no first page was loaded, so the list is returned as
    // is and no more paging is offered.
    if (lastLoadedPage <= 0) {
        return VoiceResourceFilesPage(currentItems, hasMore = false, lastLoadedPage = lastLoadedPage, remoteTotal = remoteTotal)
    }
    val appContext = context.applicationContext
    val user = UserPrefs.loadUser(appContext)
    val userId = user?.id ?: 0L
    val nextPage = lastLoadedPage + 1
    // A null response keeps the items and page number and leaves hasMore true, so the same page
    // can be requested again.
    val response = AssistantVoiceResourceCache.fetchTranslationPage(folderId, nextPage)
        ?: return VoiceResourceFilesPage(currentItems, hasMore = true, lastLoadedPage = lastLoadedPage, remoteTotal = remoteTotal)

    val fetched = response.data?.records ?: emptyList()
    val loadedSoFar = currentItems.mapNotNull { it.translation }
    val merged = AssistantVoiceResourceCache.dedupeTranslationRows(loadedSoFar + fetched)
    val total = response.data?.total ?: remoteTotal
    // For example, with total 45 and 40 merged rows after a full page, loading continues; a total
    // of 0 counts as unknown, so only a page shorter than 20 rows ends it.
    val reachedEnd = fetched.size < 20 || (total in 1..merged.size)

    // A user id of 0 means no logged-in user, so nothing is persisted.
    if (!reachedEnd && userId > 0L) {
        AssistantVoiceResourceCache.persistTranslationCache(appContext, userId, merged)
    } else if (reachedEnd) {
        val defaultFolderId = if (userId <= 0L) {
            null
        } else {
            TranslationPrefs.getTranslationDefaultFolderServerId(appContext, userId)
        }
        // -2 is the virtual folder id that never counts as the online default folder
        val onlineFolderId = folderId.takeIf { defaultFolderId == it && it != -2L }
        val existingCache = if (userId <= 0L) emptyList() else TranslationListCache.loadHistories(appContext, userId)
        val mergedHistories = TranslationListCache.mergeHistoriesOnlinePreferred(
            existingCache = existingCache,
            visibleOnlineRows = merged,
            selectedFolderId = folderId,
            currentFetchComplete = true,
            onlineFolderId = onlineFolderId
        )
        if (userId > 0L) {
            TranslationListCache.saveHistories(appContext, userId, mergedHistories)
        }
    }
    // The items are built from the merged list, so the result holds every loaded row, not only the
    // new page.
    val pickItems = AssistantVoiceResourceCache.toPickItems(merged).also { list ->
        AssistantVoiceResourceCache.rememberTitles(list)
        AssistantVoiceResourceCache.rememberDurations(list)
    }
    return VoiceResourceFilesPage(
        files = pickItems,
        hasMore = !reachedEnd,
        lastLoadedPage = nextPage,
        remoteTotal = total
    )
}
