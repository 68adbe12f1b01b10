/*
 * Stores a per-account default translation folder id and a pending relogin tab index in a
 * Preferences DataStore. The folder id is always saved together with the owning user id. Both read
 * paths return null unless that stored owner equals the requested uid, so a folder saved under one
 * account is not handed to another. The suspend getter reads one snapshot, while the observer maps
 * the data flow so collectors see later saves and clears.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

object TranslationPrefs {
    private const val DS_NAME = "translation_prefs"
    private val Context.translationDataStore by preferencesDataStore(name = DS_NAME)

    private val KEY_DEFAULT_FOLDER_SERVER_ID = longPreferencesKey("translation_default_folder_server_id")
    private val KEY_DEFAULT_FOLDER_OWNER_UID = longPreferencesKey("translation_default_folder_owner_uid")
    private val KEY_PENDING_RELOGIN_TAB_INDEX = intPreferencesKey("pending_relogin_tab_index")

    suspend fun saveTranslationDefaultFolderServerId(ctx: Context, ownerUid: Long, folderId: Long) {
        // Calls with a non-positive owner or a negative folder id are dropped silently and leave
        // earlier values in place; folder id 0 is accepted.
        if (ownerUid <= 0 || folderId < 0) return
        // Both keys are written in one edit transaction, so the owner and folder id change
        // together.
        ctx.translationDataStore.edit { prefs ->
            prefs[KEY_DEFAULT_FOLDER_OWNER_UID] = ownerUid
            prefs[KEY_DEFAULT_FOLDER_SERVER_ID] = folderId
        }
    }

    suspend fun getTranslationDefaultFolderServerId(ctx: Context, forUid: Long): Long? {
        if (forUid <= 0) return null
        val prefs = ctx.translationDataStore.data.first()
        val owner = prefs[KEY_DEFAULT_FOLDER_OWNER_UID] ?: return null
        // For example, with stored owner 7 and forUid 8 this returns null even though a folder id
        // is present.
        if (owner != forUid) return null
        // A stored negative id is treated as no folder.
        return prefs[KEY_DEFAULT_FOLDER_SERVER_ID]?.takeIf { it >= 0 }
    }

    fun observeTranslationDefaultFolderServerId(ctx: Context, forUid: Long): Flow<Long?> {
        // An invalid uid gets a flow that emits one null and never reads the DataStore.
        if (forUid <= 0) return flowOf(null)
        return ctx.translationDataStore.data.map { prefs ->
            val owner = prefs[KEY_DEFAULT_FOLDER_OWNER_UID]
            if (owner == forUid) prefs[KEY_DEFAULT_FOLDER_SERVER_ID]?.takeIf { it >= 0 } else null
        }
    }

    /** Tab to reopen after the user signs in again (the recording tab sends 2 before leaving for login). */
    suspend fun setPendingReloginTabIndex(ctx: Context, index: Int) {
        // The index is stored without any range check.
        ctx.translationDataStore.edit { prefs -> prefs[KEY_PENDING_RELOGIN_TAB_INDEX] = index }
    }

    suspend fun clear(ctx: Context) {
        // This wipes every key in the store, including the pending relogin tab index, not only the
        // folder data.
        ctx.translationDataStore.edit { it.clear() }
    }
}
