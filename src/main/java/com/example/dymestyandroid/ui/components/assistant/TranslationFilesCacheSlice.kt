/*
 * Reads one translation folder's locally stored slice for the current user, turns it into pick
 * items and records their titles and durations in the shared cache.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

private suspend fun translationFilesCacheSlice(
    context: Context,
    folderId: Long,
): List<VoiceResourcePickItem> {
    val appContext = context.applicationContext
    // With no saved user an empty list is returned.
    val user = UserPrefs.loadUser(appContext) ?: return emptyList()
    val slice = AssistantVoiceResourceCache.loadLocalTranslationSlice(
        appContext = appContext,
        userId = user.id,
        groupId = folderId,
    )
    val items = AssistantVoiceResourceCache.toPickItems(slice)
    AssistantVoiceResourceCache.rememberTitles(items)
    AssistantVoiceResourceCache.rememberDurations(items)
    return items
}
