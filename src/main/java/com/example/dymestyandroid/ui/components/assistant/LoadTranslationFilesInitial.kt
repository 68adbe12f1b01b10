/*
 * Builds the first page of translation items for one folder by combining histories cached on disk
 * with page 1 from the server. If the fetch returns null, the disk histories are filtered for the
 * folder and returned on their own. Otherwise server rows are merged over the disk rows. The whole
 * merge is saved when the online listing is complete, and only the folder's rows are persisted
 * when more pages remain. Both fetch outcomes remember titles and durations before returning,
 * while a missing user yields an empty page.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context

import com.example.dymestyandroid.storage.TranslationListCache
import com.example.dymestyandroid.storage.TranslationPrefs
import com.example.dymestyandroid.storage.UserPrefs

private class LoadTranslationFilesInitial(private val context: Context, private val folderId: Long) {
    suspend operator fun invoke(): VoiceResourceFilesPage {
        val app = context.applicationContext
        val user = UserPrefs.loadUser(app) ?: return VoiceResourceFilesPage(emptyList())
        val userId = user.id
        val defServer = TranslationPrefs.getTranslationDefaultFolderServerId(app, userId)
        // The key is set only when this folder matches the stored default server id and is not -2;
        // otherwise it is null.
        val uncategorizedKey = defServer?.takeIf { folderId == it && folderId != -2L }
        val fromDisk = TranslationListCache.loadHistories(app, userId)
        val res = AssistantVoiceResourceCache.fetchTranslationPage(folderId, 1)
        if (res == null) {
            val filtered = TranslationListCache.filterHistoriesForFolder(fromDisk, folderId, uncategorizedKey)
            val items = AssistantVoiceResourceCache.toPickItems(filtered)
            AssistantVoiceResourceCache.rememberTitles(items)
            AssistantVoiceResourceCache.rememberDurations(items)
            return VoiceResourceFilesPage(items)
        }
        val body = res.data
        val recs = body?.records.orEmpty()
        // A missing total falls back to the row count of this page.
        val total = body?.total ?: recs.size.toLong()
        // Pages hold 20 rows; a shorter page or reaching the total means the listing is complete.
        val onlineComplete =
            recs.isEmpty() || recs.size < 20 || (total > 0L && recs.size >= total)
        val merged = TranslationListCache.mergeHistoriesOnlinePreferred(
            fromDisk, recs, folderId, onlineComplete, uncategorizedKey,
        )
        val inFolder = TranslationListCache.filterHistoriesForFolder(merged, folderId, uncategorizedKey)
        if (onlineComplete) {
            if (userId > 0) {
                TranslationListCache.saveHistories(app, userId, merged)
            }
        } else {
            AssistantVoiceResourceCache.persistTranslationCache(app, userId, inFolder)
        }
        val items = AssistantVoiceResourceCache.toPickItems(AssistantVoiceResourceCache.dedupeTranslationRows(inFolder))
        AssistantVoiceResourceCache.rememberTitles(items)
        AssistantVoiceResourceCache.rememberDurations(items)
        // Example for hasMore: 20 rows with total 45 gives true, while 20 rows with total 20 gives
        // false.
        return VoiceResourceFilesPage(
            items = items,
            hasMore = recs.size >= 20 && (total <= 0L || recs.size < total),
            lastPage = if (recs.isEmpty()) 0 else 1,
            serverTotal = total,
        )
    }
}
