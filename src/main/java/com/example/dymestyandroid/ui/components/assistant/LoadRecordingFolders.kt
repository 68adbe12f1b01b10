/*
 * Loads recording folders through the cache helper, then stores them as the cached folder list and
 * marks folders as loaded before returning them.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context

private class LoadRecordingFolders(private val context: Context) {
    suspend operator fun invoke(): List<VoiceResourceFolderItem> {
        val list = AssistantVoiceResourceCache.loadRecordingFoldersInternal(context.applicationContext)
        AssistantVoiceResourceCache.recordingFolders = list
        AssistantVoiceResourceCache.foldersLoaded = true
        return list
    }
}
