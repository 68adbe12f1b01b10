package com.example.dymestyandroid.api

/**
 * User voice setting `moduleCode` values.
 */
object TtsModuleCode {
    /**
     * The string values are the moduleCode payload; only the constant names are free to change.
     */
    const val MODULE_AI_VOICE_ASSISTANT = "AI_VOICE_ASSISTANT"
    const val MODULE_AI_TRANSLATION = "AI_TRANSLATION"
}
