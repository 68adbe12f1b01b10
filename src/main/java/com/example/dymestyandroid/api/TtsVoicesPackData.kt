/*
 * Groups available voices and user settings, each keyed by language code; fields left out fall
 * back to null or empty maps.
 */
package com.example.dymestyandroid.api

data class TtsVoicesPackData(
    val updatedAt: Long? = null,
    val moduleCode: String? = null,
    // languageCode -> list
    val voicesByLanguage: Map<String, List<TtsVoiceItem>> = emptyMap(),
    // languageCode -> user setting
    val selectedByLanguage: Map<String, TtsUserVoiceSetting> = emptyMap(),
)
