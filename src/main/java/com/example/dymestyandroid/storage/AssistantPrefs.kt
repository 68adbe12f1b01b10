/*
 * Keeps the assistant settings in one Preferences DataStore: assistant type, default open mode,
 * chat font size level and per-language voice locale overrides. Each setting has a suspend getter
 * that reads the current snapshot, a Flow observer that maps every emission, and a suspend setter.
 * Getters, observers and setters pass values through the same normalize or sanitize helpers, so
 * saved values and read values follow the same rules. Voice overrides are stored as a single JSON
 * object string: sanitized and encoded on write, then parsed and sanitized again on read.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.dymestyandroid.assistant.AssistantVoiceLocaleCatalog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import timber.log.Timber

/**
 * “智能助手”配置存储（DataStore Preferences）。
 *
 * 保存的字段：
 * - assistant_type: String，允许值为 [TYPE_SYSTEM_DEFAULT] / [TYPE_RENNORIO]，默认 system_default。
 * - 默认打开模式、聊天气泡字号档位、音色地区覆盖。
 */
object AssistantPrefs {

    const val TYPE_SYSTEM_DEFAULT: String = "system_default"

    /** Rennorio 自带的智能助手。 */
    const val TYPE_RENNORIO: String = "rennorio"

    const val DEFAULT_TYPE: String = "system_default"

    private const val DS_NAME = "assistant_prefs"
    /**
     * The delegate keeps one DataStore for this name, so every key below is stored in the same
     * preferences file and shares its update stream.
     */
    private val Context.dataStore: DataStore<Preferences>
        by preferencesDataStore(name = DS_NAME)

    /**
     * The type is written as given, with no check against the two constants, so any saved string
     * is returned unchanged.
     */
    private val KEY_ASSISTANT_TYPE = stringPreferencesKey("assistant_type")

    // ---- 智能助手层面的偏好 ----
    const val DEFAULT_OPEN_MODE: String = "lastSession"
    const val OPEN_MODE_LAST_SESSION: String = "lastSession"
    const val OPEN_MODE_NEW_SESSION: String = "newSession"

    /**
     * normalizeOpenMode also accepts these uppercase spellings, so a cloud value that reaches
     * local storage still reads back in local form.
     */
    const val CLOUD_OPEN_MODE_LAST_SESSION: String = "LAST_SESSION"
    const val CLOUD_OPEN_MODE_NEW_SESSION: String = "NEW_SESSION"

    /**
     * Local levels run from 0 to 4 and cloud levels are shifted up by one. The local default of 2
     * therefore matches the cloud default of 3.
     */
    const val DEFAULT_CHAT_FONT_SIZE_LEVEL: Int = 2
    const val MIN_CHAT_FONT_SIZE_LEVEL: Int = 0
    const val MAX_CHAT_FONT_SIZE_LEVEL: Int = 4

    const val CLOUD_DEFAULT_FONT_SIZE_LEVEL: Int = 3
    const val CLOUD_MIN_FONT_SIZE_LEVEL: Int = 1
    const val CLOUD_MAX_FONT_SIZE_LEVEL: Int = 5

    private val KEY_DEFAULT_OPEN_MODE = stringPreferencesKey("assistant_default_open_mode_v1")
    private val KEY_CHAT_FONT_SIZE_LEVEL = intPreferencesKey("assistant_chat_font_size_level_v1")

    /** 音色地区覆盖（语言代码 → locale 字符串）；未命中走 [AssistantVoiceLocaleCatalog.defaultLocale]。 */
    private val KEY_VOICE_LOCALE_BY_LANG = stringPreferencesKey("assistant_voice_locale_by_lang_v2")

    suspend fun getAssistantType(context: Context): String {
        // first() takes only the current snapshot; if the key is absent the result falls back to
        // the system default type.
        return context.dataStore.data.first()[KEY_ASSISTANT_TYPE] ?: TYPE_SYSTEM_DEFAULT
    }

    /** 观察智能助手类型变化的 Flow。 */
    fun observeAssistantType(context: Context): Flow<String> {
        return context.dataStore.data.map { it[KEY_ASSISTANT_TYPE] ?: TYPE_SYSTEM_DEFAULT }
    }

    suspend fun setAssistantType(context: Context, type: String) {
        context.dataStore.edit { it[KEY_ASSISTANT_TYPE] = type }
        Timber.tag("AssistantPrefs").d("已保存智能助手类型：%s", type)
    }

    suspend fun getDefaultOpenMode(context: Context): String {
        val raw = context.dataStore.data.first()[KEY_DEFAULT_OPEN_MODE]
        return normalizeOpenMode(raw)
    }

    /** 观察默认打开模式变化的 Flow。 */
    fun observeDefaultOpenMode(context: Context): Flow<String> {
        return context.dataStore.data.map { prefs ->
            normalizeOpenMode(prefs[KEY_DEFAULT_OPEN_MODE])
        }
    }

    suspend fun setDefaultOpenMode(context: Context, mode: String) {
        // The mode is normalized before it is saved, so an unknown value such as "foo" is stored
        // as lastSession.
        val v = normalizeOpenMode(mode)
        context.dataStore.edit { it[KEY_DEFAULT_OPEN_MODE] = v }
        Timber.tag("AssistantPrefs").d("已保存默认开启模式：%s", v)
    }

    suspend fun getChatFontSizeLevel(context: Context): Int {
        val raw = context.dataStore.data.first()[KEY_CHAT_FONT_SIZE_LEVEL]
        return normalizeFontSizeLevel(raw)
    }

    /** 观察聊天气泡字号档位变化的 Flow。 */
    fun observeChatFontSizeLevel(context: Context): Flow<Int> {
        return context.dataStore.data.map { prefs ->
            normalizeFontSizeLevel(prefs[KEY_CHAT_FONT_SIZE_LEVEL])
        }
    }

    suspend fun setChatFontSizeLevel(context: Context, level: Int) {
        // The level is clamped before it is saved, so 7 is stored as 4 and -1 as 0.
        val v = normalizeFontSizeLevel(level)
        context.dataStore.edit { it[KEY_CHAT_FONT_SIZE_LEVEL] = v }
        Timber.tag("AssistantPrefs").d("已保存聊天气泡字号档位：%d", v)
    }

    suspend fun getVoiceLocaleOverrides(context: Context): Map<String, String> {
        val raw = context.dataStore.data.first()[KEY_VOICE_LOCALE_BY_LANG]
        return parseVoiceLocaleOverrides(raw)
    }

    /** 观察音色地区覆盖映射变化的 Flow（语言代码 → locale 字符串）。 */
    fun observeVoiceLocaleOverrides(context: Context): Flow<Map<String, String>> {
        return context.dataStore.data.map { prefs ->
            parseVoiceLocaleOverrides(prefs[KEY_VOICE_LOCALE_BY_LANG])
        }
    }

    suspend fun setVoiceLocaleOverrides(context: Context, overrides: Map<String, String>) {
        // Sanitizing removes entries that match the catalog default, so an empty or all-default
        // map is saved as "{}".
        val sanitized = sanitizeVoiceLocaleOverrides(overrides)
        val raw = encodeVoiceLocaleOverrides(sanitized)
        context.dataStore.edit { it[KEY_VOICE_LOCALE_BY_LANG] = raw }
        Timber.tag("AssistantPrefs").d("已保存音色地区覆盖：%s", raw)
    }

    /**
     * The language is lowercased and trimmed, and the current overrides are read before the entry
     * is changed, saved and returned. This read-then-write is not atomic against other writers.
     */
    suspend fun setVoiceLocaleForLanguage(context: Context, langId: String, localeCode: String?): Map<String, String> {
        val lang = langId.lowercase().trim()
        val map = getVoiceLocaleOverrides(context).toMutableMap()
        val default = AssistantVoiceLocaleCatalog.defaultLocale(lang)
        val normalized = localeCode?.let { AssistantVoiceLocaleCatalog.normalizeLocale(lang, it) }
        // normalized is null when localeCode is null or the catalog rejects it. In both cases, and
        // when it equals the default, the key is removed rather than stored.
        if (normalized == null || normalized == default) {
            map.remove(lang)
        } else {
            map[lang] = normalized
        }
        setVoiceLocaleOverrides(context, map)
        return map
    }

    /** 本地打开模式 → 云端字符串。 */
    fun localOpenModeToCloud(local: String): String =
        if (normalizeOpenMode(local) == OPEN_MODE_NEW_SESSION) "NEW_SESSION" else "LAST_SESSION"

    /** 云端打开模式 → 本地字符串；未识别的值兜底 [OPEN_MODE_LAST_SESSION]。 */
    fun cloudOpenModeToLocal(cloud: String?): String = when (cloud?.trim()?.uppercase()) {
        "NEW_SESSION" -> OPEN_MODE_NEW_SESSION
        "LAST_SESSION" -> OPEN_MODE_LAST_SESSION
        else -> OPEN_MODE_LAST_SESSION
    }

    /** 本地 0..4 → 云端 1..5。 */
    fun localFontSizeToCloud(local: Int): Int = normalizeFontSizeLevel(local) + 1

    /** 云端 1..5 → 本地 0..4；非法值钳回。 */
    fun cloudFontSizeToLocal(cloud: Int?): Int =
        if (cloud == null) DEFAULT_CHAT_FONT_SIZE_LEVEL
        else normalizeFontSizeLevel(cloud - 1)

    // ---- 清洗/解析/归一化 ----

    fun sanitizeVoiceLocaleOverrides(raw: Map<String, String>): Map<String, String> {
        // LinkedHashMap keeps the input order, so the encoded JSON lists languages in the order
        // they were given.
        val out = LinkedHashMap<String, String>()
        raw.forEach { (langIdRaw, localeRaw) ->
            val lang = langIdRaw.lowercase().trim()
            // An entry is dropped if its language is blank, if the catalog cannot normalize its
            // locale, if the language has no default, or if the locale equals that default.
            if (lang.isEmpty()) return@forEach
            val normalized = AssistantVoiceLocaleCatalog.normalizeLocale(lang, localeRaw)
                ?: return@forEach
            val default = AssistantVoiceLocaleCatalog.defaultLocale(lang) ?: return@forEach
            if (normalized == default) return@forEach
            out[lang] = normalized
        }
        return out
    }

    fun parseVoiceLocaleOverrides(raw: String?): Map<String, String> {
        // Null, empty or whitespace-only input yields an empty map without calling the JSON
        // parser.
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(raw)
            val map = LinkedHashMap<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A missing value reads as "" and is trimmed, and empty results are skipped before
                // sanitizing.
                val v = obj.optString(k, "").trim()
                if (v.isNotEmpty()) map[k] = v
            }
            // Sanitizing again on read drops stored entries that no longer pass the current
            // catalog rules.
            sanitizeVoiceLocaleOverrides(map)
        } catch (e: Exception) {
            Timber.tag("AssistantPrefs").w(e, "parseVoiceLocaleOverrides failed: %s", raw)
            emptyMap()
        }
    }

    /**
     * Sanitizing here means encoding is safe to call directly with unchecked input.
     */
    fun encodeVoiceLocaleOverrides(overrides: Map<String, String>): String {
        val sanitized = sanitizeVoiceLocaleOverrides(overrides)
        val obj = JSONObject()
        sanitized.forEach { (k, v) -> obj.put(k, v) }
        return obj.toString()
    }

    /**
     * Matching is exact and case-sensitive, so "new_session" or a value with spaces falls back to
     * lastSession. Null also falls back to lastSession.
     */
    internal fun normalizeOpenMode(raw: String?): String = when (raw) {
        OPEN_MODE_NEW_SESSION, "NEW_SESSION" -> OPEN_MODE_NEW_SESSION
        OPEN_MODE_LAST_SESSION, "LAST_SESSION" -> OPEN_MODE_LAST_SESSION
        else -> OPEN_MODE_LAST_SESSION
    }

    /**
     * Null gives the default 2; out-of-range values are clamped, for example 9 to 4 and -3 to 0.
     * cloudFontSizeToLocal(6) becomes 5 and is clamped to 4.
     */
    internal fun normalizeFontSizeLevel(raw: Int?): Int =
        raw?.coerceIn(MIN_CHAT_FONT_SIZE_LEVEL, MAX_CHAT_FONT_SIZE_LEVEL) ?: DEFAULT_CHAT_FONT_SIZE_LEVEL

}
