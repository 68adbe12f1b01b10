/*
 * Asks for one language's voice setting; module code defaults to AI_TRANSLATION.
 */
package com.example.dymestyandroid.api

data class TtsVoiceSettingGetReq(
    val moduleCode: String = "AI_TRANSLATION",
    val languageCode: String,
)
