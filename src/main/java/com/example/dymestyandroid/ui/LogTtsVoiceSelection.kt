/*
 * Saves the chosen voice for a language through TtsVoicePackRepository.selectVoice, then records a
 * tts_voice_select event with the language, voice name and provider. The event's success flag
 * follows only result.cloudSaved: it is 1 when the save reached the cloud and 0 otherwise. Logging
 * happens only after selectVoice returns, so if selectVoice throws, no event is recorded.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.api.TtsVoiceItem
import com.example.dymestyandroid.data.tts.TtsVoicePackRepository
import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun logTtsVoiceSelection(
    context: Context,
    voiceLang: String,
    voice: TtsVoiceItem,
    user: UserPrefs.User?
) {
    val result = TtsVoicePackRepository.selectVoice(
        context = context,
        languageCode = voiceLang,
        provider = voice.provider,
        voiceName = voice.voiceName
    )
    EventLogger.log(
        context = context,
        uid = user?.id,
        module = "translation",
        action = "tts_voice_select",
        page = "TranslationScreen",
        result = if (result.cloudSaved) 1 else 0,
        ext = mapOf(
            "language" to voiceLang,
            "voiceName" to voice.voiceName,
            "provider" to voice.provider,
            "moduleCode" to "AI_TRANSLATION"
        )
    )
}
