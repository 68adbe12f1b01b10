package com.example.dymestyandroid.data.tts

/**
 * Maps app / translate stream language codes to the `languageCode` used for TTS requests.
 */
object TranslationTtsRoute {
    /**
     * Input is trimmed before matching, so " zh " maps to "zh-CN". Unknown codes pass through
     * trimmed.
     */
    fun requestLanguageCode(appLanguageCode: String): String = when (appLanguageCode.trim()) {
        "zh-HK", "yue-Hant-HK", "cmn-Hans-HK" -> "yue-HK"
        "cmn-Hant-TW", "cmn-TW" -> "zh-TW"
        "zh", "cmn-CN", "cmn-Hans-CN" -> "zh-CN"
        "ar", "ar-XA", "ar-001" -> "ar-SA"
        else -> appLanguageCode.trim()
    }
}
