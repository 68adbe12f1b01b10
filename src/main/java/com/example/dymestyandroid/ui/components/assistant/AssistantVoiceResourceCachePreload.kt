/*
 * Loads recording folders and then translation folders into AssistantVoiceResourceCache, sets
 * foldersLoaded and logs both counts. Any exception is logged and returned as a failed Result
 * instead of being thrown.
 */
package com.example.dymestyandroid.ui.components.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.VoiceRtcDiag

suspend fun preload(context: Context): Result<Unit> =
    runCatching {
        val app = context.applicationContext
        AssistantVoiceResourceCache.recordingFolders = AssistantVoiceResourceCache.loadRecordingFoldersInternal(app)
        AssistantVoiceResourceCache.translationFolders = AssistantVoiceResourceCache.loadTranslationFoldersInternal(app)
        // The flag is set only after both lists are assigned. If the translation load throws, the
        // recording folders may already be replaced while the flag is left unchanged.
        AssistantVoiceResourceCache.foldersLoaded = true
        VoiceRtcDiag.i(
            "VoiceRtc",
            "voice resource cache folders preloaded rec=${AssistantVoiceResourceCache.recordingFolders.size} tr=${AssistantVoiceResourceCache.translationFolders.size}",
        )
    }.onFailure { e ->
        VoiceRtcDiag.e("VoiceRtc", "voice resource cache preload failed: ${e.message}", e)
    }
