/*
 * Persists one TemplateGroup per user and language as a JSON string in a Preferences DataStore.
 * Every operation builds keys the same way, so the per-user clear can find a user's records by
 * prefix. A non-positive uid makes each call do nothing, and load then returns null.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.dymestyandroid.api.TemplateGroup
import com.google.gson.Gson
import kotlinx.coroutines.flow.first

/**
 * 按用户 + 语言缓存模板列表（每语言一条记录）。
 * DataStore key: tpl_group_{uid}_{langCode}。
 */
object TemplateListCache {

    private const val DS_NAME = "template_list_cache"
    private const val KEY_PREFIX = "tpl_group_"

    private val Context.dataStore by preferencesDataStore(name = DS_NAME)

    private val gson = Gson()

    private fun groupKey(uid: Long, langCode: String) =
        stringPreferencesKey("${KEY_PREFIX}${uid}_${langCode}")

    suspend fun save(ctx: Context, uid: Long, langCode: String, group: TemplateGroup) {
        if (uid <= 0L) return
        val json = gson.toJson(group)
        ctx.dataStore.edit { it[groupKey(uid, langCode)] = json }
    }

    suspend fun load(ctx: Context, uid: Long, langCode: String): TemplateGroup? {
        if (uid <= 0L) return null
        // Takes a one-time snapshot of the stored preferences; a missing key means nothing is
        // cached.
        val json = ctx.dataStore.data.first()[groupKey(uid, langCode)] ?: return null
        // JSON that cannot be parsed is reported as a cache miss rather than an exception.
        return try { gson.fromJson(json, TemplateGroup::class.java) } catch (_: Exception) { null }
    }

    suspend fun clear(ctx: Context, uid: Long, langCode: String) {
        if (uid <= 0L) return
        ctx.dataStore.edit { it.remove(groupKey(uid, langCode)) }
    }

    suspend fun clear(ctx: Context, uid: Long) {
        if (uid <= 0L) return
        // The trailing underscore keeps uid 1 from matching uid 12's keys: tpl_group_12_en does
        // not start with tpl_group_1_.
        val prefix = "${KEY_PREFIX}${uid}_"
        ctx.dataStore.edit { prefs ->
            prefs.asMap().keys
                .filter { it.name.startsWith(prefix) }
                .forEach { prefs.remove(it) }
        }
    }
}
