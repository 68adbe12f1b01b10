/*
 * Maps language codes from the app and from voice names onto the Google Cloud Text-to-Speech codes
 * kept in a fixed set. isSupported tries an exact match first, then the result of
 * normalizeLanguageCode, then a bare-language default. normalizeLanguageCode tries a few listed
 * aliases and bare-language defaults, and returns any other input unchanged.
 * resolveSynthesizeLanguageCode prefers a prefix taken from the voice name and otherwise falls
 * back to normalizeLanguageCode.
 */
package com.example.dymestyandroid.utils

/**
 * Google Cloud Text-to-Speech 支持的语言代码
 */
object GoogleTtsSupportedLanguages {
    /**
     * Lookups in this set are exact and case-sensitive, so "en-us" does not match "en-US" here.
     */
    val supportedLanguageCodes: Set<String> = setOf(
        // 中文
        "zh-CN",
        "zh-TW",
        "zh-HK",
        // 主要语言
        "ja-JP",
        "ko-KR",
        "hi-IN",
        "th-TH",
        "vi-VN",
        "id-ID",
        "fil-PH",
        "ms-MY",
        "ta-IN",
        "te-IN",
        "ml-IN",
        "pa-IN",
        "gu-IN",
        "mr-IN",
        // 英语变体
        "en-US",
        // 欧洲语言
        "de-DE",
        "nl-NL",
        "sv-SE",
        "da-DK",
        "nb-NO",
        "fi-FI",
        "is-IS",
        "es-ES",
        "fr-FR",
        "it-IT",
        "pt-BR",
        "ro-RO",
        "ca-ES",
        "gl-ES",
        "eu-ES",
        "ru-RU",
        "uk-UA",
        "bg-BG",
        "cs-CZ",
        "sk-SK",
        "hr-HR",
        "sr-RS",
        "sl-SI",
        "el-GR",
        "tr-TR",
        "hu-HU",
        "pl-PL",
        "et-EE",
        "lv-LV",
        "lt-LT",
        // 其他语言
        "ar-XA",
        "he-IL",
        "sw-KE",
        "am-ET",
        "af-ZA"
    )

    /**
     * 检查语言代码是否被 Google TTS 支持
     */
    fun isSupported(languageCode: String): Boolean {
        // A code already in the set, such as "zh-TW", returns true with no mapping.
        if (supportedLanguageCodes.contains(languageCode)) {
            return true
        }

        val normalized = normalizeLanguageCode(languageCode)
        // When normalizeLanguageCode cannot map a code it returns the input unchanged, so this
        // inequality only allows a second lookup when a mapping actually happened.
        if (normalized != languageCode && supportedLanguageCodes.contains(normalized)) {
            return true
        }

        val parts = languageCode.split("-")
        if (parts.size == 1) {
            // A code with no hyphen maps to its default region, for example "pt" to "pt-BR". Any
            // base not listed here, such as "nl", gives null and falls through to false.
            val baseLang = when (parts[0].lowercase()) {
                "zh" -> "zh-CN"
                "en" -> "en-US"
                "ja" -> "ja-JP"
                "ko" -> "ko-KR"
                "ar" -> "ar-XA"
                "de" -> "de-DE"
                "fr" -> "fr-FR"
                "es" -> "es-ES"
                "it" -> "it-IT"
                "pt" -> "pt-BR"
                "ru" -> "ru-RU"
                else -> null
            }
            if (baseLang != null && supportedLanguageCodes.contains(baseLang)) {
                return true
            }
        }

        return false
    }

    /**
     * 将应用语言代码节点为 Google TTS 使用的语言代码
     * 例如:
     * - zh -> zh-CN
     * - en -> en-US
     * - 无法映射的代码原样返回
     */
    fun normalizeLanguageCode(languageCode: String): String {
        // A code that is already supported is returned as is, before trimming or lowercasing.
        if (supportedLanguageCodes.contains(languageCode)) {
            return languageCode
        }

        // 常见的语言代码映射
        val normalized = languageCode
            .trim()
            .lowercase()
            .let { code ->
                when (code) {
                    // 中文变体
                    "cmn-hans-cn" -> "zh-CN"
                    "cmn-hant-tw" -> "zh-TW"
                    "cmn-hans-hk", "yue-hant-hk" -> "zh-HK"
                    // 阿拉伯语
                    "ar-sa" -> "ar-XA"
                    else -> null
                }
            }

        if (normalized != null && supportedLanguageCodes.contains(normalized)) {
            return normalized
        }

        // This split uses the untrimmed input. So "EN" becomes "en-US", but " en" is looked up as
        // " en" and returned unchanged.
        val parts = languageCode.split("-")
        if (parts.size == 1) {
            val baseLang = when (parts[0].lowercase()) {
                "zh" -> "zh-CN"
                "en" -> "en-US"
                "ja" -> "ja-JP"
                "ko" -> "ko-KR"
                "ar" -> "ar-XA"
                "de" -> "de-DE"
                "fr" -> "fr-FR"
                "es" -> "es-ES"
                "it" -> "it-IT"
                "pt" -> "pt-BR"
                "ru" -> "ru-RU"
                else -> null
            }
            if (baseLang != null && supportedLanguageCodes.contains(baseLang)) {
                return baseLang
            }
        }

        // An unmappable code is returned as is. For example, "en-GB" stays "en-GB", and
        // isSupported then rejects it.
        return languageCode
    }

    /**
     * 根据应用语言和用户选择的音色名称，解析出正确的合成语言代码。
     * - 若 voiceName 含有 "chirp"/"neural"/"wavenet"/"standard" 且至少有三段，则提取 lang-region（如 cmn-TW-Wavenet-C -> cmn-TW）
     * - 否则直接使用归一化后的 appLang
     */
    fun resolveSynthesizeLanguageCode(appLang: String, voiceName: String?): String {
        var langFromVoice: String? = null
        if (!voiceName.isNullOrBlank()) {
            val trimmed = voiceName.trim()
            val lower = trimmed.lowercase()
            // The keyword test ignores case and matches anywhere in the name.
            val needsDerive = lower.contains("chirp") || lower.contains("neural") || lower.contains("wavenet") || lower.contains("standard")
            if (needsDerive) {
                val parts = trimmed.split("-")
                if (parts.size >= 3) {
                    // For "cmn-TW-Wavenet-C", this keeps "cmn-TW". The prefix is not checked
                    // against the supported set or normalized.
                    langFromVoice = parts[0] + "-" + parts[1]
                }
            }
        }
        // A blank name, a name without a keyword, or a name with fewer than three parts falls back
        // to the normalized appLang.
        return langFromVoice ?: normalizeLanguageCode(appLang)
    }
}
