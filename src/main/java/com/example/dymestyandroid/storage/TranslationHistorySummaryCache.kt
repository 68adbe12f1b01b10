/*
 * Stores trimmed summary strings in a Preferences DataStore, keyed by history id and template id,
 * and can also read values saved under an older key that has only the history id. Both save and
 * load ignore history ids of zero or below. Load tries the current key first. Only for template 0
 * does it then look for a legacy value, which it moves to the template-0 key before returning it.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Зберігає короткий зміст (summary) перекладу локально по historyId і templateId.
 */
object TranslationHistorySummaryCache {
    private const val DS_NAME = "translation_history_summary_cache"
    private val Context.dataStore by preferencesDataStore(DS_NAME)

    /**
     * Negative template ids are clamped to 0, so for history 5 both templateId -3 and 0 map to
     * th_summary_5_0.
     */
    private fun summaryKey(historyId: Long, templateId: Int) =
        stringPreferencesKey("th_summary_${historyId}_${templateId.coerceAtLeast(0)}")

    // Старий формат ключа (без templateId), щоб читати/мігрувати існуючі значення.
    private fun legacySummaryKey(historyId: Long) =
        stringPreferencesKey("th_summary_$historyId")

    suspend fun save(
        ctx: Context,
        historyId: Long,
        templateId: Int,
        summary: String,
    ) {
        if (historyId <= 0L) return
        val s = summary.trim()
        // A summary that is blank after trimming is not written, so any earlier stored value stays
        // in place.
        if (s.isEmpty()) return
        ctx.dataStore.edit { it[summaryKey(historyId, templateId)] = s }
    }

    suspend fun load(ctx: Context, historyId: Long, templateId: Int): String? {
        if (historyId <= 0L) return null
        val prefs = ctx.dataStore.data.first()
        prefs[summaryKey(historyId, templateId)]?.let { return it }

        // Фолбек для значень, які кешувалися ще без templateId.
        // Мігруємо їх у новий формат за 0.
        if (templateId != 0) return null
        val legacy = prefs[legacySummaryKey(historyId)] ?: return null
        // The copy and the removal happen in one edit, so later loads find the value under the new
        // key.
        ctx.dataStore.edit { edit ->
            edit[summaryKey(historyId, 0)] = legacy
            edit.remove(legacySummaryKey(historyId))
        }
        return legacy
    }
}
