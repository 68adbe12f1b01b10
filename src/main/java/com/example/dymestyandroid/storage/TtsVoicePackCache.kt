/*
 * Caches a TTS voice pack per module and a chosen voice setting per module and language, each as
 * Gson JSON in private SharedPreferences. Every public method except the test key helpers catches
 * exceptions and logs them through Timber, so a failure shows up as a no-op or a null result
 * instead of a throw. Selections can be written one at a time, or replaced wholesale for a module
 * by syncSelectedFromPack, which clears the module's stored selections and rewrites them from the
 * pack in a single editor.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import android.content.SharedPreferences
import com.example.dymestyandroid.api.TtsUserVoiceSetting
import com.example.dymestyandroid.api.TtsVoicesPackData
import com.google.gson.Gson
import timber.log.Timber

object TtsVoicePackCache {
    private const val TAG = "TtsVoicePackCache"
    private const val PREFS_NAME = "tts_voice_pack_cache_v2"
    private val gson = Gson()

    /**
     * The application context is used, so the store that opens does not depend on which context
     * the caller passes.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun packsKey(moduleCode: String): String = "TTS_VOICE_PACKS_CACHE_V2_$moduleCode"
    /**
     * For example, module "asr" and language "en" give TTS_VOICE_SELECTED_V2_asr_en.
     */
    private fun selectedKey(moduleCode: String, languageCode: String): String =
        "TTS_VOICE_SELECTED_V2_${moduleCode}_${languageCode}"

    fun savePack(context: Context, moduleCode: String, pack: TtsVoicesPackData) {
        try {
            // apply writes to disk asynchronously, so this catch covers serialization and editor
            // errors, not disk write failures.
            prefs(context).edit().putString(packsKey(moduleCode), gson.toJson(pack)).apply()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "savePack failed: ${e.message}")
        }
    }

    fun loadPack(context: Context, moduleCode: String): TtsVoicesPackData? {
        return try {
            // A missing key returns null directly, and malformed JSON throws inside the try, so it
            // also ends as null.
            val json = prefs(context).getString(packsKey(moduleCode), null) ?: return null
            gson.fromJson(json, TtsVoicesPackData::class.java)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "loadPack failed: ${e.message}")
            null
        }
    }

    fun saveSelected(context: Context, moduleCode: String, languageCode: String, setting: TtsUserVoiceSetting) {
        try {
            prefs(context).edit()
                .putString(selectedKey(moduleCode, languageCode), gson.toJson(setting))
                .apply()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "saveSelected failed: ${e.message}")
        }
    }

    fun loadSelected(context: Context, moduleCode: String, languageCode: String): TtsUserVoiceSetting? {
        return try {
            val json = prefs(context).getString(selectedKey(moduleCode, languageCode), null) ?: return null
            gson.fromJson(json, TtsUserVoiceSetting::class.java)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "loadSelected failed: ${e.message}")
            null
        }
    }

    fun clearSelected(context: Context, moduleCode: String, languageCode: String) {
        try {
            prefs(context).edit().remove(selectedKey(moduleCode, languageCode)).apply()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "clearSelected failed: ${e.message}")
        }
    }

    fun syncSelectedFromPack(context: Context, pack: TtsVoicesPackData) {
        // A pack without a module code is ignored, and existing selections stay untouched.
        val moduleCode = pack.moduleCode ?: return
        try {
            val editor = prefs(context).edit()
            // Clear previous selections for this scope.
            val prefix = "TTS_VOICE_SELECTED_V2_${moduleCode}_"
            // Removals and puts share one editor, and within one editor a put after a remove of
            // the same key wins, so languages present in the pack are rewritten rather than lost.
            prefs(context).all.keys
                .filter { it.startsWith(prefix) }
                .forEach { editor.remove(it) }
            pack.selectedByLanguage.forEach { (languageCode, setting) ->
                if (!setting.voiceName.isNullOrBlank()) {
                    editor.putString(selectedKey(moduleCode, languageCode), gson.toJson(setting))
                }
            }
            // A single apply makes the removals and the new entries land together.
            editor.apply()
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "syncSelectedFromPack failed: ${e.message}")
        }
    }

    internal fun packsKeyForTest(moduleCode: String): String = packsKey(moduleCode)
    internal fun selectedKeyForTest(moduleCode: String, languageCode: String): String =
        selectedKey(moduleCode, languageCode)
}
