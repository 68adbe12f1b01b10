/*
 * Pairs one language with the chosen provider and voice name to save.
 */
package com.example.dymestyandroid.api

data class TtsVoiceSettingSaveReq(
    val moduleCode: String = "AI_TRANSLATION",
    val languageCode: String,
    val provider: String,
    val voiceName: String,
)
