/*
 * Keeps three per-user settings modules (app language, single translation and AI assistant) in
 * step between the server's personal-config endpoint and local preference stores. Each module has
 * a builder that turns a config into the configJson string and a parser that reads it back. The
 * fetch, save and delete calls wrap the service call in handle, treat anything other than result
 * != false with code 200 as failure, and log errors instead of throwing. syncFromServer handles
 * the rows from login: it applies the language at once and hands the AI assistant row to a
 * background scope, which either writes the row into AssistantPrefs or replaces an unrecognised
 * row with the local settings. Every network call first checks for a stored user and returns a
 * failure value when there is none.
 */
package com.example.dymestyandroid.personal

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserPersonalConfigModuleReq
import com.example.dymestyandroid.api.UserPersonalConfigResp
import com.example.dymestyandroid.api.UserPersonalConfigSaveReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.assistant.AssistantVoiceLocaleCatalog
import com.example.dymestyandroid.locale.LocaleManager
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

object PersonalConfigHelper {

    /**
     * These strings are sent as configModule and compared against the rows syncFromServer
     * receives, so changing one means the matching row is no longer found.
     */
    const val MODULE_SINGLE_TRANSLATION = "SINGLE_TRANSLATION"
    const val MODULE_AI_ASSISTANT = "AI_ASSISTANT"
    const val MODULE_APP_DEFAULT_LANGUAGE = "APP_DEFAULT_LANGUAGE"

    private const val TAG = "PersonalConfigHelper"

    /**
     * Makes overlapping saveSingleTranslation calls send their requests one at a time; fetch and
     * delete do not take this lock.
     */
    private val singleTranslationSaveMutex = Mutex()

    /**
     * Also covers the local apply that follows a successful save, so one save's echoed config is
     * written before the next save's request goes out.
     */
    private val aiAssistantSaveMutex = Mutex()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones. The scope is
     * never cancelled here, so launched work can outlive the caller of syncFromServer.
     */
    private val migrateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only the first row for each module is used. The language is applied before returning, but
     * the AI assistant work is launched and may still be running when this returns.
     */
    fun syncFromServer(context: Context, personalConfigs: List<UserPersonalConfigResp>) {
        personalConfigs.firstOrNull { it.configModule == MODULE_APP_DEFAULT_LANGUAGE }
            ?.let { row ->
                parseAppLanguage(row.configJson)?.let { lang ->
                    LocaleManager.setCurrentLanguage(context, lang)
                }
            }
        // Ok writes the row into local prefs. LegacyOrInvalid deletes the server row and uploads
        // the local settings. Failure (blank or unparsable JSON) changes neither side.
        personalConfigs.firstOrNull { it.configModule == MODULE_AI_ASSISTANT }?.let { row ->
            when (val parsed = parseAiAssistantConfigResult(row.configJson)) {
                is AiAssistantParse.Ok ->
                    migrateScope.launch { applyAiAssistantToLocal(context, parsed.config) }
                is AiAssistantParse.LegacyOrInvalid -> {
                    Timber.tag(TAG).w("AI_ASSISTANT legacy/invalid on login; migrating")
                    migrateScope.launch {
                        // On false the local settings are not changed and the outcome is only
                        // logged; nothing here retries.
                        if (!migrateLegacyAiAssistant(context)) {
                            Timber.tag(TAG).w("migrateLegacyAiAssistant: PUT 失败 / 未登录，本机未改；保留遗留云端行待下次登录再试")
                        }
                    }
                }
                is AiAssistantParse.Failure ->
                    Timber.tag(TAG).w("AI_ASSISTANT parse failure on login; keep local")
            }
        }
    }

    /**
     * The code is inserted without escaping, so a language whose code is "xx" yields
     * {"language":"xx"}.
     */
    fun buildAppLanguageConfigJson(language: LocaleManager.AppLanguage): String =
        """{"language":"${language.code}"}"""

    /**
     * Invalid JSON, a missing key (optString gives "") or a blank value all yield null; otherwise
     * the result of AppLanguage.fromCode is returned unchanged.
     */
    fun parseAppLanguage(configJson: String): LocaleManager.AppLanguage? {
        return try {
            val json = JSONObject(configJson)
            val raw = json.optString("language")
            if (raw.isBlank()) null else LocaleManager.AppLanguage.fromCode(raw)
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "parseAppLanguage failed: $configJson")
            null
        }
    }

    /**
     * Returns nothing and does not check the response, so callers cannot learn whether the save
     * succeeded. It does nothing when no user is stored, and exceptions are only logged.
     */
    suspend fun saveAppDefaultLanguage(
        context: Context,
        language: LocaleManager.AppLanguage
    ) {
        if (UserPrefs.loadUser(context) == null) return
        try {
            handle(
                ApiProvider.service.savePersonalConfig(
                    UserPersonalConfigSaveReq(
                        configModule = MODULE_APP_DEFAULT_LANGUAGE,
                        configJson = buildAppLanguageConfigJson(language)
                    )
                )
            )
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "saveAppDefaultLanguage failed")
        }
    }

    /**
     * A null field means unset. It is sent as an explicit JSON null rather than being left out.
     */
    data class SingleTranslationConfig(
        val sourceLanguageCode: String?,
        val targetLanguageCode: String?,
        val speechRate: Double?
    )

    sealed class SingleTranslationFetch {
        data class Success(val config: SingleTranslationConfig) : SingleTranslationFetch()

        data object Failure : SingleTranslationFetch()
    }

    /**
     * The output always has all three keys. For example ("zh", null, 1.5) gives sourceLanguageCode
     * "zh", targetLanguageCode null and speechRate 1.5.
     */
    fun buildSingleTranslationConfigJson(config: SingleTranslationConfig): String {
        val j = JSONObject()
        if (config.sourceLanguageCode == null) {
            j.put("sourceLanguageCode", JSONObject.NULL)
        } else {
            j.put("sourceLanguageCode", config.sourceLanguageCode)
        }
        if (config.targetLanguageCode == null) {
            j.put("targetLanguageCode", JSONObject.NULL)
        } else {
            j.put("targetLanguageCode", config.targetLanguageCode)
        }
        if (config.speechRate == null) {
            j.put("speechRate", JSONObject.NULL)
        } else {
            j.put("speechRate", config.speechRate)
        }
        return j.toString()
    }

    /**
     * A missing key, a JSON null or a blank string all map a language code to null. Malformed JSON
     * is logged and makes the whole result null, not a config of nulls.
     */
    fun parseSingleTranslationConfig(configJson: String): SingleTranslationConfig? = try {
        val j = JSONObject(configJson)
        val source = if (j.has("sourceLanguageCode") && !j.isNull("sourceLanguageCode")) {
            j.optString("sourceLanguageCode").takeIf { it.isNotBlank() }
        } else {
            null
        }
        val target = if (j.has("targetLanguageCode") && !j.isNull("targetLanguageCode")) {
            j.optString("targetLanguageCode").takeIf { it.isNotBlank() }
        } else {
            null
        }
        // The NaN default lets isFinite reject a missing or unconvertible rate, and the has/isNull
        // check catches an explicit null. Both end as null.
        val speed = j.optDouble("speechRate", Double.NaN)
        val speedOpt = if (j.has("speechRate") && !j.isNull("speechRate") && speed.isFinite()) {
            speed
        } else {
            null
        }
        SingleTranslationConfig(
            sourceLanguageCode = source,
            targetLanguageCode = target,
            speechRate = speedOpt
        )
    } catch (t: Exception) {
        Timber.tag(TAG).w(t, "%s", "parseSingleTranslationConfig failed: $configJson")
        null
    }

    /**
     * Failure covers no user, a business error, a blank configJson, unparsable JSON and exceptions
     * alike, so callers cannot tell an absent row from a network error.
     */
    suspend fun fetchSingleTranslation(context: Context): SingleTranslationFetch {
        if (UserPrefs.loadUser(context) == null) return SingleTranslationFetch.Failure
        return try {
            val resp = handle(
                ApiProvider.service.getPersonalConfig(
                    UserPersonalConfigModuleReq(configModule = MODULE_SINGLE_TRANSLATION)
                )
            )
            // A null result passes as long as code is 200; only an explicit false or another code
            // fails.
            if (resp.result == false || resp.code != 200) {
                Timber.tag(TAG).w("fetchSingleTranslation business fail code=${resp.code} msg=${resp.message}")
                return SingleTranslationFetch.Failure
            }
            val raw = resp.data?.configJson?.takeIf { it.isNotBlank() }
                ?: run {
                    Timber.tag(TAG).w("fetchSingleTranslation empty configJson")
                    return SingleTranslationFetch.Failure
                }
            val parsed = parseSingleTranslationConfig(raw) ?: return SingleTranslationFetch.Failure
            SingleTranslationFetch.Success(parsed)
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "fetchSingleTranslation failed")
            SingleTranslationFetch.Failure
        }
    }

    /**
     * Only uploads and never touches local prefs. It returns true only on result != false with
     * code 200, and false for no user, a business error or an exception.
     */
    suspend fun saveSingleTranslation(
        context: Context,
        sourceLanguageCode: String?,
        targetLanguageCode: String?,
        speechRate: Double?
    ): Boolean {
        return singleTranslationSaveMutex.withLock {
            if (UserPrefs.loadUser(context) == null) return@withLock false
            val config = SingleTranslationConfig(
                sourceLanguageCode = sourceLanguageCode,
                targetLanguageCode = targetLanguageCode,
                speechRate = speechRate
            )
            try {
                val resp = handle(
                    ApiProvider.service.savePersonalConfig(
                        UserPersonalConfigSaveReq(
                            configModule = MODULE_SINGLE_TRANSLATION,
                            configJson = buildSingleTranslationConfigJson(config)
                        )
                    )
                )
                val ok = resp.result != false && resp.code == 200
                if (!ok) {
                    Timber.tag(TAG)
                        .w("saveSingleTranslation fail code=${resp.code} msg=${resp.message}")
                }
                ok
            } catch (t: Exception) {
                Timber.tag(TAG).w(t, "%s", "saveSingleTranslation failed")
                false
            }
        }
    }

    /**
     * Takes no mutex, so it can run while a save of the same module is in flight.
     */
    suspend fun deleteSingleTranslation(context: Context): Boolean {
        if (UserPrefs.loadUser(context) == null) return false
        return try {
            val resp = handle(
                ApiProvider.service.deletePersonalConfig(
                    UserPersonalConfigModuleReq(configModule = MODULE_SINGLE_TRANSLATION)
                )
            )
            val ok = resp.result != false && resp.code == 200
            if (!ok) {
                Timber.tag(TAG)
                    .w("deleteSingleTranslation fail code=${resp.code} msg=${resp.message}")
            }
            ok
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "deleteSingleTranslation failed")
            false
        }
    }

    /**
     * Maps a language key to a voice locale override. The defaults match what
     * buildAiAssistantConfigJson falls back to for mode and lies within its 1..5 level range.
     */
    data class AiAssistantPersonalConfig(
        val outputLanguageByLanguage: Map<String, String> = emptyMap(),
        val defaultOpenMode: String = "LAST_SESSION",
        val fontSizeLevel: Int = 3
    )

    /**
     * LegacyOrInvalid means valid JSON in a shape this parser does not accept, which sync answers
     * with migration. Failure means blank input or an exception, which leaves everything alone.
     */
    sealed class AiAssistantParse {
        data class Ok(val config: AiAssistantPersonalConfig) : AiAssistantParse()
        data object LegacyOrInvalid : AiAssistantParse()
        data object Failure : AiAssistantParse()
    }

    /**
     * Backslashes are doubled before quotes are escaped so the added backslashes are not doubled
     * again. For example a"b becomes a\"b.
     */
    private fun escapeJsonString(raw: String): String {
        return raw.replace("\\", "\\\\").replace("\"", "\\\"")
    }

    /**
     * Normalises before writing. Overrides pass through sanitizeVoiceLocaleOverrides, any mode
     * other than NEW_SESSION (ignoring case and spaces) becomes LAST_SESSION, and the level is
     * clamped, so 7 becomes 5 and 0 becomes 1. The output always has the three keys the parser
     * requires.
     */
    fun buildAiAssistantConfigJson(config: AiAssistantPersonalConfig): String {
        val filteredEntries = AssistantPrefs.sanitizeVoiceLocaleOverrides(config.outputLanguageByLanguage)
        val mode = config.defaultOpenMode.trim().uppercase().let {
            if (it == "NEW_SESSION") {
                "NEW_SESSION"
            } else {
                "LAST_SESSION"
            }
        }
        val level = config.fontSizeLevel.coerceIn(1, 5)
        val tablePartsForJson = filteredEntries.entries.joinToString(",") { (langKey, localeValue) ->
            "\"${escapeJsonString(langKey)}\":\"${escapeJsonString(localeValue)}\""
        }
        return """{"outputLanguageByLanguage":{$tablePartsForJson},"defaultOpenMode":"$mode","fontSizeLevel":$level}"""
    }

    /**
     * Collapses LegacyOrInvalid and Failure into null for callers that need only the config.
     */
    fun parseAiAssistantConfig(configJson: String): AiAssistantPersonalConfig? =
        when (val r = parseAiAssistantConfigResult(configJson)) {
            is AiAssistantParse.Ok -> r.config
            else -> null
        }

    /**
     * Any single bad field rejects the whole row instead of being defaulted. This is stricter than
     * the builder, which clamps and defaults.
     */
    private fun parseAiAssistantConfigResult(configJson: String): AiAssistantParse {
        if (configJson.isBlank()) {
            return AiAssistantParse.Failure
        }
        return try {
            // Non-object JSON such as an array makes asJsonObject throw, which the catch turns
            // into Failure rather than LegacyOrInvalid.
            val root = JsonParser.parseString(configJson).asJsonObject
            // An outputLanguageCode key marks the row LegacyOrInvalid even when all the current
            // keys are also present.
            if (root.has("outputLanguageCode")) {
                return AiAssistantParse.LegacyOrInvalid
            }
            if (
                !root.has("outputLanguageByLanguage") ||
                !root.has("defaultOpenMode") ||
                !root.has("fontSizeLevel")
            ) {
                return AiAssistantParse.LegacyOrInvalid
            }
            val tableEl = root["outputLanguageByLanguage"]
            if (tableEl == null || !tableEl.isJsonObject) {
                return AiAssistantParse.LegacyOrInvalid
            }
            val tableObj = tableEl.asJsonObject
            val result = mutableMapOf<String, String>()
            // One null, non-primitive or empty value invalidates the whole table. Keys are
            // lowercased and trimmed before lookup, so " EN" and "en" share a slot and the later
            // one wins.
            for ((langRaw, v) in tableObj.entrySet()) {
                if (v == null || v.isJsonNull || !v.isJsonPrimitive) {
                    return AiAssistantParse.LegacyOrInvalid
                }
                val localeCode = v.asString.trim()
                if (localeCode.isEmpty()) {
                    return AiAssistantParse.LegacyOrInvalid
                }
                val langN = langRaw.lowercase().trim()
                val normalized = AssistantVoiceLocaleCatalog.normalizeLocale(langN, localeCode)
                    ?: return AiAssistantParse.LegacyOrInvalid
                // Only languages with a known default and a differing locale are kept as overrides.
                val def = AssistantVoiceLocaleCatalog.defaultLocale(langN)
                if (def == null || normalized == def) {
                    continue
                }
                result[langN] = normalized
            }
            val modeRaw = root["defaultOpenMode"]
            if (modeRaw == null || !modeRaw.isJsonPrimitive) {
                return AiAssistantParse.LegacyOrInvalid
            }
            // The mode is matched ignoring case and surrounding spaces, so " new_session " is
            // accepted.
            val mode = when (modeRaw.asString.trim().uppercase()) {
                "NEW_SESSION" -> "NEW_SESSION"
                "LAST_SESSION" -> "LAST_SESSION"
                else -> return AiAssistantParse.LegacyOrInvalid
            }
            val levelEl = root["fontSizeLevel"]
            if (levelEl == null || levelEl.isJsonNull || !levelEl.isJsonPrimitive) {
                return AiAssistantParse.LegacyOrInvalid
            }
            // A primitive that is not numeric, such as "abc", throws here and makes the row
            // LegacyOrInvalid.
            val level = try {
                levelEl.asInt
            } catch (e: Exception) {
                return AiAssistantParse.LegacyOrInvalid
            }
            // Out-of-range levels such as 0 or 6 are rejected here, while the builder would clamp
            // them.
            if (level !in 1..5) {
                return AiAssistantParse.LegacyOrInvalid
            }
            AiAssistantParse.Ok(
                AiAssistantPersonalConfig(
                    outputLanguageByLanguage = result,
                    defaultOpenMode = mode,
                    fontSizeLevel = level
                )
            )
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "parseAiAssistantConfig failed: $configJson")
            AiAssistantParse.Failure
        }
    }

    /**
     * Converts cloud values to local form through AssistantPrefs. The override map is stored as
     * given, so callers must pass an already parsed or built config.
     */
    suspend fun applyAiAssistantToLocal(context: Context, config: AiAssistantPersonalConfig) {
        AssistantPrefs.setDefaultOpenMode(
            context,
            AssistantPrefs.cloudOpenModeToLocal(config.defaultOpenMode)
        )
        AssistantPrefs.setChatFontSizeLevel(
            context,
            AssistantPrefs.cloudFontSizeToLocal(config.fontSizeLevel)
        )
        AssistantPrefs.setVoiceLocaleOverrides(context, config.outputLanguageByLanguage)
    }

    /**
     * Reverse of applyAiAssistantToLocal. The result is not normalised here;
     * buildAiAssistantConfigJson does that when it is saved.
     */
    suspend fun buildAiAssistantFromLocal(context: Context): AiAssistantPersonalConfig {
        val openModeCloud = AssistantPrefs.localOpenModeToCloud(
            AssistantPrefs.getDefaultOpenMode(context)
        )
        val levelCloud = AssistantPrefs.localFontSizeToCloud(
            AssistantPrefs.getChatFontSizeLevel(context)
        )
        val voice = AssistantPrefs.getVoiceLocaleOverrides(context)
        return AiAssistantPersonalConfig(
            outputLanguageByLanguage = voice,
            defaultOpenMode = openModeCloud,
            fontSizeLevel = levelCloud
        )
    }

    /**
     * Public counterpart of AiAssistantParse, so callers can tell a row in an unaccepted shape
     * from a fetch failure.
     */
    sealed class AiAssistantFetch {
        data class Success(val config: AiAssistantPersonalConfig) : AiAssistantFetch()
        data object LegacyOrInvalid : AiAssistantFetch()
        data object Failure : AiAssistantFetch()
    }

    /**
     * Failure covers no user, a business error, a blank configJson and exceptions, as well as
     * parse Failure.
     */
    suspend fun fetchAiAssistant(context: Context): AiAssistantFetch {
        if (UserPrefs.loadUser(context) == null) return AiAssistantFetch.Failure
        return try {
            val resp = handle(
                ApiProvider.service.getPersonalConfig(
                    UserPersonalConfigModuleReq(configModule = MODULE_AI_ASSISTANT)
                )
            )
            if (resp.result == false || resp.code != 200) {
                Timber.tag(TAG).w("fetchAiAssistant business fail code=${resp.code} msg=${resp.message}")
                return AiAssistantFetch.Failure
            }
            val raw = resp.data?.configJson?.takeIf { it.isNotBlank() }
                ?: run {
                    Timber.tag(TAG).w("fetchAiAssistant empty configJson")
                    return AiAssistantFetch.Failure
                }
            when (val parsed = parseAiAssistantConfigResult(raw)) {
                is AiAssistantParse.Ok -> AiAssistantFetch.Success(parsed.config)
                is AiAssistantParse.LegacyOrInvalid -> AiAssistantFetch.LegacyOrInvalid
                is AiAssistantParse.Failure -> AiAssistantFetch.Failure
            }
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "fetchAiAssistant failed")
            AiAssistantFetch.Failure
        }
    }

    /**
     * Local prefs change only after the server accepts the save, and the change happens inside the
     * lock. A rejected or failed save leaves local settings untouched.
     */
    suspend fun saveAiAssistant(context: Context, config: AiAssistantPersonalConfig): Boolean {
        return aiAssistantSaveMutex.withLock {
            if (UserPrefs.loadUser(context) == null) return@withLock false
            try {
                val resp = handle(
                    ApiProvider.service.savePersonalConfig(
                        UserPersonalConfigSaveReq(
                            configModule = MODULE_AI_ASSISTANT,
                            configJson = buildAiAssistantConfigJson(config)
                        )
                    )
                )
                val cloudSaveOk = resp.result != false && resp.code == 200
                if (!cloudSaveOk) {
                    Timber.tag(TAG)
                        .w("saveAiAssistant fail code=${resp.code} msg=${resp.message}")
                    return@withLock false
                }
                // Prefers the config the server echoes back, so local prefs match what was stored.
                // When the echo is absent or does not parse to Ok, the submitted config is applied
                // instead.
                val echoed = resp.data?.configJson?.let { parseAiAssistantConfig(it) }
                    ?: config
                applyAiAssistantToLocal(context, echoed)
                true
            } catch (t: Exception) {
                Timber.tag(TAG).w(t, "%s", "saveAiAssistant failed")
                false
            }
        }
    }

    /**
     * Uploads whatever is currently in AssistantPrefs. A successful save then writes the
     * normalised echo back into local prefs.
     */
    suspend fun saveAiAssistantFromLocal(context: Context): Boolean {
        return saveAiAssistant(context, buildAiAssistantFromLocal(context))
    }

    /**
     * Removes only the server row; local prefs are not changed.
     */
    suspend fun deleteAiAssistant(context: Context): Boolean {
        if (UserPrefs.loadUser(context) == null) return false
        return try {
            val resp = handle(
                ApiProvider.service.deletePersonalConfig(
                    UserPersonalConfigModuleReq(configModule = MODULE_AI_ASSISTANT)
                )
            )
            val success = resp.result != false && resp.code == 200
            if (!success) {
                Timber.tag(TAG)
                    .w("deleteAiAssistant fail code=${resp.code} msg=${resp.message}")
            }
            success
        } catch (t: Exception) {
            Timber.tag(TAG).w(t, "%s", "deleteAiAssistant failed")
            false
        }
    }

    /**
     * The delete result is ignored, so the save runs either way and only its result is returned.
     */
    suspend fun migrateLegacyAiAssistant(context: Context): Boolean {
        deleteAiAssistant(context)
        val snapshot = buildAiAssistantFromLocal(context)
        return saveAiAssistant(context, snapshot)
    }

    /**
     * The local change is written first and stays even when the upload fails and false is
     * returned.
     */
    suspend fun updateVoiceLocaleAndSave(
        context: Context,
        langId: String,
        localeCode: String
    ): Boolean {
        AssistantPrefs.setVoiceLocaleForLanguage(context, langId, localeCode)
        return saveAiAssistantFromLocal(context)
    }

}
