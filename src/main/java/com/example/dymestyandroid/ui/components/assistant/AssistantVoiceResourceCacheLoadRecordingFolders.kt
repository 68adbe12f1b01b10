/*
 * Returns the recording folders, reusing the in-memory list unless force is set or that list is
 * empty. It first checks the cache against the current user.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun loadRecordingFolders(
    appContext: Context,
    force: Boolean,
): List<VoiceResourceFolderItem> {
    AssistantVoiceResourceCache.ensureCacheMatchesUser(appContext)
    if (!force && AssistantVoiceResourceCache.recordingFolders.isNotEmpty()) {
        return AssistantVoiceResourceCache.recordingFolders
    }
    val loaded = AssistantVoiceResourceCache.loadRecordingFoldersInternal(appContext)
    AssistantVoiceResourceCache.recordingFolders = loaded
    AssistantVoiceResourceCache.foldersLoaded = true
    // The owner id falls back to 0 when no user is signed in.
    AssistantVoiceResourceCache.cachedUserId = UserPrefs.loadUser(appContext)?.id ?: 0L
    return loaded
}
