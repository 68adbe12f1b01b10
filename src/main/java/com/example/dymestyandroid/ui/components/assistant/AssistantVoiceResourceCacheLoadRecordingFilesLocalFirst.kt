/*
 * Builds one folder's recording pick list only from the signed-in user's locally stored uploads,
 * without a network step. It maps each entry to a pick item and records titles and durations in
 * the shared cache.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun loadRecordingFilesLocalFirst(
    appContext: Context,
    folderName: String,
): List<VoiceResourcePickItem> {
    val ctx = appContext.applicationContext
    val user = UserPrefs.loadUser(ctx) ?: return emptyList()
    val userId = user.id.toInt()
    val localItems = AssistantVoiceResourceCache.loadUploadedLocals(ctx, userId, folderName)
    if (localItems.isEmpty()) {
        // An empty folder is stored as an empty list in the per-folder map before returning.
        AssistantVoiceResourceCache.recordingFilesByFolderKey[AssistantVoiceResourceCache.recordingFolderCacheKey(folderName)] = emptyList()
        return emptyList()
    }
    val mapped = localItems.map { AssistantVoiceResourceCache.mapRecordingPickItem(it) }
    // Titles are remembered only for items with a positive id; durations are remembered for every
    // item.
    AssistantVoiceResourceCache.rememberTitles(mapped.filter { it.id > 0L })
    AssistantVoiceResourceCache.rememberDurations(mapped)
    return mapped
}
