/*
 * Returns the cached translation folders unless a reload is forced or the cache is empty. A reload
 * stores the folders, marks them loaded and records the current user id.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun loadTranslationFolders(appContext: Context, force: Boolean): List<VoiceResourceFolderItem> {
    // This runs first so folders cached for another user are never returned.
    AssistantVoiceResourceCache.ensureCacheMatchesUser(appContext)
    if (!force && AssistantVoiceResourceCache.translationFolders.isNotEmpty()) {
        return AssistantVoiceResourceCache.translationFolders
    }
    val loaded = AssistantVoiceResourceCache.loadTranslationFoldersInternal(appContext)
    AssistantVoiceResourceCache.translationFolders = loaded
    AssistantVoiceResourceCache.foldersLoaded = true
    val user = UserPrefs.loadUser(appContext)
    AssistantVoiceResourceCache.cachedUserId = user?.id ?: 0L
    return loaded
}
