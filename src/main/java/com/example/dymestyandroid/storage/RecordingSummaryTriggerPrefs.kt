/*
 * Keeps a true/false flag per operation id in its own DataStore, so callers can mark, check and
 * clear whether a recording summary was triggered. Every method trims the id and skips blank ones.
 * All three build the key the same way, so a flag set by markTriggered is the one that
 * wasTriggered and clearTriggered see.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object RecordingSummaryTriggerPrefs {
    private const val DS_NAME = "recording_summary_trigger"

    private val Context.recordingSummaryTriggerDataStore by preferencesDataStore(name = DS_NAME)

    internal fun triggeredKey(operationId: String): Preferences.Key<Boolean> {
        // The key holds only the id's hashCode, which can be negative, giving names such as
        // "rec_summary_trigger_-42". Ids are therefore matched by hash value.
        val safeId = operationId.hashCode()
        return booleanPreferencesKey("rec_summary_trigger_$safeId")
    }

    suspend fun markTriggered(ctx: Context, operationId: String) {
        // Trimming before hashing makes " op1 " and "op1" the same flag.
        val id = operationId.trim()
        if (id.isBlank()) return
        ctx.recordingSummaryTriggerDataStore.edit { prefs ->
            prefs[triggeredKey(id)] = true
        }
    }

    suspend fun wasTriggered(ctx: Context, operationId: String): Boolean {
        val id = operationId.trim()
        if (id.isBlank()) return false
        return ctx.recordingSummaryTriggerDataStore.data
            .map { prefs -> prefs[triggeredKey(id)] == true }
            .first()
    }

    suspend fun clearTriggered(ctx: Context, operationId: String) {
        val id = operationId.trim()
        if (id.isBlank()) return
        // The key is removed rather than set to false, and wasTriggered reads the missing key as
        // false.
        ctx.recordingSummaryTriggerDataStore.edit { prefs -> prefs.remove(triggeredKey(id)) }
    }
}
