/*
 * Names one language's voice setting to delete; module defaults to AI_TRANSLATION.
 */
package com.example.dymestyandroid.api

data class TtsVoiceSettingDeleteReq(
    val moduleCode: String = "AI_TRANSLATION",
    val languageCode: String,
)
