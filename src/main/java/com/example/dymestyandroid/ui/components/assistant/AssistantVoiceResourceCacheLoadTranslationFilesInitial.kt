/*
 * Loads the first page of translation histories for a folder, preferring online results and
 * merging them with the locally cached histories. If the fetch returns null, it serves the cached
 * histories filtered to the folder. Results are written back to the cache, deduplicated, mapped to
 * pick items and have their titles and durations remembered.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.TranslationPrefs
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun loadTranslationFilesInitial(
    context: Context,
    folderId: Long,
): VoiceResourceFilesPage {
    val appContext = context.applicationContext
    // With no signed-in user, an empty page is returned without fetching.
    val user = UserPrefs.loadUser(appContext) ?: return VoiceResourceFilesPage(emptyList())
    val userId = user.id
    val defaultFolderId = TranslationPrefs.getTranslationDefaultFolderServerId(appContext, userId)
    // The default folder id only applies when it is the requested folder (and not -2)
    val uncategorizedFolderId = defaultFolderId?.takeIf {
        it == folderId && folderId != -2L
    }
    val cachedHistories = TranslationListCache.loadHistories(appContext, userId)
    val page = AssistantVoiceResourceCache.fetchTranslationPage(folderId, 1)
    // A null page means the fetch gave nothing usable, so only cached rows are shown.
    if (page == null) {
        val cachedItems = AssistantVoiceResourceCache.toPickItems(
            TranslationListCache.filterHistoriesForFolder(cachedHistories, folderId, uncategorizedFolderId)
        )
        AssistantVoiceResourceCache.rememberTitles(cachedItems)
        AssistantVoiceResourceCache.rememberDurations(cachedItems)
        return VoiceResourceFilesPage(cachedItems)
    }
    val records = page.data?.records ?: emptyList()
    val total = page.data?.total ?: records.size.toLong()
    // A page counts as partial only with at least 20 records and a total above that count or
    // unknown: 20 of 45 gives true, 20 of 20 gives false, 12 records gives false.
    val hasMore = records.isNotEmpty() && records.size >= 20 && (total <= 0L || records.size < total)
    val merged = TranslationListCache.mergeHistoriesOnlinePreferred(
        existing = cachedHistories,
        online = records,
        historyFilterFolderId = folderId,
        isHistoryFolderCategory = !hasMore,
        defaultFolderServerId = uncategorizedFolderId,
    )
    val filtered = TranslationListCache.filterHistoriesForFolder(merged, folderId, uncategorizedFolderId)
    // A complete folder saves the whole merged list, and only for a positive user id; a partial
    // page persists just the filtered rows.
    if (!hasMore) {
        if (userId > 0L) {
            TranslationListCache.saveHistories(appContext, userId, merged)
        }
    } else {
        AssistantVoiceResourceCache.persistTranslationCache(appContext, userId, filtered)
    }
    val items = AssistantVoiceResourceCache.toPickItems(AssistantVoiceResourceCache.dedupeTranslationRows(filtered))
    AssistantVoiceResourceCache.rememberTitles(items)
    AssistantVoiceResourceCache.rememberDurations(items)
    return VoiceResourceFilesPage(
        items = items,
        hasMore = hasMore,
        lastLoadedPage = if (records.isNotEmpty()) 1 else 0,
        remoteTotal = total,
    )
}
