/*
 * Loads translation folders, stores them in AssistantVoiceResourceCache.translationFolders and
 * sets foldersLoaded before returning them.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context

suspend fun loadTranslationFolders(context: Context): List<VoiceResourceFolderItem> {
    val app = context.applicationContext
    val result = AssistantVoiceResourceCache.loadTranslationFoldersInternal(app)
    AssistantVoiceResourceCache.translationFolders = result
    AssistantVoiceResourceCache.foldersLoaded = true
    return result
}
