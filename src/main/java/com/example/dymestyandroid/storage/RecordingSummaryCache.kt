/*
 * Keeps one trimmed summary string per record and template in a Preferences DataStore and reads it
 * back as a single snapshot. save and load build the same key, and both ignore record ids of zero
 * or below.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object RecordingSummaryCache {
    private const val DS_NAME = "recording_summary_cache"

    private val Context.dataStore by preferencesDataStore(name = DS_NAME)

    internal fun summaryKey(recordId: Long, templateId: Int): Preferences.Key<String> {
        // Negative template ids become 0, so record 7 with template -2 uses the key
        // "rec_summary_7_0", which it shares with template 0.
        val safeTemplate = templateId.coerceAtLeast(0)
        return stringPreferencesKey("rec_summary_${recordId}_$safeTemplate")
    }

    suspend fun save(ctx: Context, recordId: Long, templateId: Int, summary: String) {
        if (recordId <= 0L) return
        val text = summary.trim()
        // A blank or whitespace-only summary is dropped, so it never overwrites text already
        // stored under that key.
        if (text.isEmpty()) return

        ctx.dataStore.edit { prefs ->
            prefs[summaryKey(recordId, templateId)] = text
        }
    }

    suspend fun load(ctx: Context, recordId: Long, templateId: Int): String? {
        if (recordId <= 0L) return null
        // first() reads the current stored state once, so load returns null when nothing has been
        // saved for that key.
        return ctx.dataStore.data
            .map { prefs -> prefs[summaryKey(recordId, templateId)] }
            .first()
    }
}
