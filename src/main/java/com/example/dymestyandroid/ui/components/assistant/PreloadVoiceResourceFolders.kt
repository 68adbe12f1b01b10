/*
 * Loads the recording and translation folder lists into the shared AssistantVoiceResourceCache and
 * records the current user id, returning a Result so failures are logged instead of thrown.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag
import com.example.dymestyandroid.storage.UserPrefs

private suspend fun preloadVoiceResourceFolders(appContext: Context): Result<Unit> = runCatching {
    val recordingFolders = AssistantVoiceResourceCache.loadRecordingFoldersInternal(appContext)
    AssistantVoiceResourceCache.recordingFolders = recordingFolders
    val translationFolders = AssistantVoiceResourceCache.loadTranslationFoldersInternal(appContext)
    AssistantVoiceResourceCache.translationFolders = translationFolders
    // Reached only when both loads succeed, so a failure leaves the flag as it was.
    AssistantVoiceResourceCache.foldersLoaded = true
    // With no saved user the stored id becomes 0L.
    AssistantVoiceResourceCache.cachedUserId = UserPrefs.loadUser(appContext)?.id ?: 0L
    VoiceRtcDiag.i(
        "VoiceRtc",
        "voice resource cache folders preloaded rec=${recordingFolders.size} tr=${translationFolders.size}",
    )
}.onFailure { e ->
    VoiceRtcDiag.e("VoiceRtc", "voice resource cache preload failed: ${e.message}", e)
}
