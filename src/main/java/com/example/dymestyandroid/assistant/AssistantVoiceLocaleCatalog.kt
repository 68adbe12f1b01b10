/*
 * Catalog of logical language ids and their allowed regional locale codes, listed in display
 * order. Language ids are looked up in lowercase, and locale codes are compared case-insensitively
 * but returned in the catalog's own spelling. A content tag is first mapped to a language id, then
 * effectiveLocale picks either a valid user override or that language's first locale.
 * resolveTtsLocaleForContent chains these steps and falls back to the raw tag. Both index maps are
 * built once from languages when the object initializes, so new entries are picked up
 * automatically.
 */
package com.example.dymestyandroid.assistant

/**
 * 助手「偏好地区」目录。
 * **[languages] 顺序 = 用户设置 UI 展示顺序**；内容 TTS 与语言分行仍统一用 [localeToLang] / [languageIdFromContentCode]。
 */
object AssistantVoiceLocaleCatalog {
    data class LanguageEntry(
        val id: String,
        val locales: List<String>,
    ) {
        /**
         * first() would throw on an empty list, but every entry here has at least one locale; for
         * "en" the default is "en-US".
         */
        val defaultLocale: String get() = locales.first()
    }

    /** 设置页/顺序展示：英文、中文在前，其余结构语言按原列表顺序衔接。 */
    val languages: List<LanguageEntry> =
        listOf(
            LanguageEntry(
                "en",
                listOf(
                    "en-US",
                    "en-GB",
                    "en-AU",
                    "en-IN",
                    "en-SG",
                    "en-CA",
                    "en-NG",
                    "en-PH",
                    "en-IE",
                    "en-ZA",
                    "en-NZ",
                    "en-KE",
                    "en-MY",
                    "en-ID",
                    "en-JM",
                    "en-HK",
                    "en-SC",
                    "en-029",
                    "en-southern",
                    "en-scottish",
                    "en-UG",
                ),
            ),
            LanguageEntry("zh", listOf("zh-CN", "zh-TW", "zh-MY", "zh-SG")),
            LanguageEntry("de", listOf("de-DE")),
            LanguageEntry("it", listOf("it-IT")),
            LanguageEntry("fr", listOf("fr-FR", "fr-BE", "fr-CA")),
            LanguageEntry(
                "es",
                listOf(
                    "es-ES",
                    "es-MX",
                    "es-419",
                    "es-AR",
                    "es-PE",
                    "es-CO",
                    "es-CL",
                    "es-VE",
                    "es-PR",
                    "es-BO",
                    "es-CR",
                    "es-CU",
                    "es-DO",
                    "es-EC",
                    "es-GT",
                    "es-HN",
                    "es-NI",
                    "es-PA",
                    "es-PY",
                    "es-SV",
                    "es-UY",
                ),
            ),
            LanguageEntry("pt", listOf("pt-BR", "pt-PT")),
            LanguageEntry("ja", listOf("ja-JP")),
            LanguageEntry("ko", listOf("ko-KR")),
            LanguageEntry("nl", listOf("nl-NL", "nl-BE")),
            LanguageEntry("pl", listOf("pl-PL")),
            LanguageEntry("ru", listOf("ru-RU")),
            LanguageEntry(
                "ar",
                listOf("ar-SA", "ar-EG", "ar-AE", "ar-SY", "ar-LB", "ar-IQ", "ar-JO", "ar-YE", "ar-KW", "ar-MA", "ar-TN", "ar-PS", "ar-DZ", "ar-BH", "ar-SD", "ar-001", "ar-QA", "ar-OM", "ar-LY", "ar-MR"),
            ),
            LanguageEntry("he", listOf("he-IL")),
            LanguageEntry("hi", listOf("hi-IN")),
        )

    /**
     * Every id is lowercase, so the lowercase lookup in entry() matches. With duplicate ids,
     * associateBy would keep the last one.
     */
    private val byId: Map<String, LanguageEntry> = languages.associateBy { it.id }

    /**
     * Keys are full locale codes in lowercase. If a locale were listed under two languages, the
     * later put would win.
     */
    private val localeToLang: Map<String, String> =
        buildMap {
            languages.forEach { lang ->
                lang.locales.forEach { loc ->
                    put(loc.lowercase(), lang.id)
                }
            }
        }

    /** 用户可见的「选语言」列表（偏好地区可选集大于 1 的结构语言） */
    fun languagesForUi(): List<LanguageEntry> = languages.filter { it.locales.size >= 2 }

    /**
     * The id is lowercased first, so "ZH" finds the zh entry; an unknown id gives null.
     */
    fun entry(langId: String): LanguageEntry? = byId[langId.lowercase()]

    fun defaultLocale(langId: String): String? = entry(langId)?.defaultLocale

    /**
     * The code is trimmed before comparison, so " EN-gb " is valid for "en".
     */
    fun isValidLocale(langId: String, localeCode: String): Boolean {
        val e = entry(langId) ?: return false
        val t = localeCode.trim()
        return e.locales.any { it.equals(t, ignoreCase = true) }
    }

    /** 与库内代码大小写一致，未知返回 null */
    fun normalizeLocale(
        langId: String,
        localeCode: String,
    ): String? {
        // Returns the catalog spelling: ("en", " en-gb") gives "en-GB". An unknown language or
        // locale gives null.
        val e = entry(langId) ?: return null
        val t = localeCode.trim()
        return e.locales.firstOrNull { it.equals(t, ignoreCase = true) }
    }

    /** 当前为某语言应使用的 BCP 区域（优先合法覆盖，否则该语言默认） */
    fun effectiveLocale(
        langId: String,
        overrides: Map<String, String>,
    ): String? {
        // Overrides are read under the entry's canonical lowercase id. A blank or unlisted
        // override falls back to the default, so {"es" to "es-XX"} yields "es-ES".
        val e = entry(langId) ?: return null
        val raw = overrides[e.id]?.trim()?.takeIf { it.isNotEmpty() }
        if (raw != null) {
            normalizeLocale(e.id, raw)?.let { return it }
        }
        return e.defaultLocale
    }

    /**
     * 内容/播报标签 → 逻辑语言 id，供应用 [overrides]；`yue` 等未纳入映射返回 null。
     */
    fun languageIdFromContentCode(contentLanguageCode: String?): String? {
        // Underscores become hyphens, so "zh_TW" becomes "zh-tw" and maps to "zh". An unlisted
        // regional tag such as "en-XX" falls back to its prefix "en". Cantonese tags always return
        // null.
        val raw = contentLanguageCode?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val s = raw.lowercase().replace('_', '-')
        if (s == "yue" || s.startsWith("yue-")) return null
        localeToLang[s]?.let { return it }
        val prefix = s.substringBefore('-')
        if (byId.containsKey(prefix)) return prefix
        return null
    }

    /**
     * TTS 拉取 locale：有目录内 BCP 则走 [effectiveLocale]；否则沿用 [contentLanguageCode]（含 yue 等）。
     */
    fun resolveTtsLocaleForContent(
        contentLanguageCode: String?,
        overrides: Map<String, String>,
    ): String? {
        // With overrides {"zh" to "zh-TW"}, the tag "zh_CN" resolves to "zh-TW". "yue-HK" has no
        // language id and is returned trimmed, with its case and underscores unchanged.
        val raw = contentLanguageCode?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val pid = languageIdFromContentCode(raw)
        if (pid != null) {
            effectiveLocale(pid, overrides)?.let { return it }
        }
        return raw
    }

    /** res/values strings 资源名（小写 BCP：`zh-CN` → `assistant_voice_locale_zh_cn`）。 */
    fun localeStringResourceName(localeCode: String): String = "assistant_voice_locale_${localeCode.lowercase().replace('-', '_')}"

    /**
     * "EN" gives "assistant_voice_lang_en"; the id is only lowercased and never validated against
     * the catalog.
     */
    fun languageStringResourceName(langId: String): String = "assistant_voice_lang_${langId.lowercase()}"
}
