/*
 * Loads the signed-in user's uploaded recordings for one folder from local storage, maps them to
 * picker items and caches their titles and durations. With no stored user it returns an empty list
 * and leaves the cache alone. With no uploads it records an empty list under the folder's cache
 * key before returning.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

private class LoadRecordingFilesLocalFirst(private val context: Context, private val folderName: String) {
    suspend operator fun invoke(): List<VoiceResourcePickItem> {
        val app = context.applicationContext
        val user = UserPrefs.loadUser(app) ?: return emptyList()
        val uid = user.id.toInt()
        val uploaded = AssistantVoiceResourceCache.loadUploadedLocals(app, uid, folderName)
        if (uploaded.isEmpty()) {
            AssistantVoiceResourceCache.recordingFilesByFolderKey[
                AssistantVoiceResourceCache.recordingFolderCacheKey(folderName)
            ] = emptyList()
            return emptyList()
        }

        val mapped =
            uploaded.map {
                AssistantVoiceResourceCache.mapRecordingPickItem(it)
            }
        // Only items with a server id get their titles remembered.
        mapped.filter { it.id > 0 }.also { AssistantVoiceResourceCache.rememberTitles(it) }
        // Durations are remembered for every mapped item, including those without a positive id.
        AssistantVoiceResourceCache.rememberDurations(mapped)
        return mapped
    }
}
