/*
 * Keeps a per-history flag that marks a summary request, in a DataStore separate from the summary
 * cache. markRequested sets the flag, wasRequested reads it and clearRequested deletes it. All
 * three ignore history ids of zero or below.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Локально позначає, що для [historyId] було запрошено генерацію короткого змісту.
 */
object TranslationHistorySummaryRequestPrefs {
    private const val DS_NAME = "translation_history_summary_request"
    private val Context.summaryRequestDataStore by preferencesDataStore(DS_NAME)

    private fun requestedKey(historyId: Long) =
        booleanPreferencesKey("th_summary_req_$historyId")

    suspend fun markRequested(ctx: Context, historyId: Long) {
        if (historyId <= 0L) return
        ctx.summaryRequestDataStore.edit { edit ->
            edit[requestedKey(historyId)] = true
        }
    }

    suspend fun wasRequested(ctx: Context, historyId: Long): Boolean {
        if (historyId <= 0L) return false
        // Reads a single snapshot, and a missing key counts as false, so an id that was never
        // marked or was cleared returns false.
        return ctx.summaryRequestDataStore.data
            .map { prefs -> prefs[requestedKey(historyId)] == true }
            .first()
    }

    suspend fun clearRequested(ctx: Context, historyId: Long) {
        if (historyId <= 0L) return
        // The key is removed instead of being set to false, and wasRequested treats both cases the
        // same way.
        ctx.summaryRequestDataStore.edit { edit ->
            edit.remove(requestedKey(historyId))
        }
    }
}
