/*
 * Keeps each user's message list in a Preferences DataStore named "message_prefs", stored as a
 * Gson JSON string together with the time it was saved, under keys made from a prefix plus the
 * uid. saveMessages writes both keys in one edit. loadMessages and getLastUpdateTime read one
 * snapshot of the data through first(). clearMessages removes one user's keys and clearAllMessages
 * removes them for every user. Calls that take a uid do nothing for uid <= 0, and failures are
 * logged and swallowed, so callers get an empty list or 0 instead of an exception.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.dymestyandroid.api.UserMessageDTO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import timber.log.Timber

/**
 * 消息本地存储
 */
object MessagePrefs {

    /**
     * The delegate gives one DataStore for this file, shared by every call in the object.
     */
    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "message_prefs")

    /**
     * For uid 42 the keys are "messages_42" and "last_update_time_42"; clearAllMessages finds
     * every user's entries by these prefixes.
     */
    private const val KEY_MESSAGES_PREFIX = "messages_"
    private const val KEY_LAST_UPDATE_TIME_PREFIX = "last_update_time_"

    private val gson = Gson()

    /**
     * 获取消息存储的 key
     */
    private fun getMessagesKey(uid: Long) = "${KEY_MESSAGES_PREFIX}${uid}"

    /**
     * 获取最后更新时间的 key
     */
    private fun getLastUpdateTimeKey(uid: Long) = "${KEY_LAST_UPDATE_TIME_PREFIX}${uid}"

    /**
     * 保存消息列表到本地
     */
    suspend fun saveMessages(context: Context, uid: Long, messages: List<UserMessageDTO>) {
        if (uid <= 0) {
            Timber.tag("MessagePrefs").w("⚠️ uid=$uid 无效，跳过保存")
            return
        }

        try {
            val json = gson.toJson(messages)
            // Saved as a string, so getLastUpdateTime parses it back with toLongOrNull.
            val currentTime = System.currentTimeMillis().toString()

            // Both keys are written in one edit, so the list and its timestamp change together.
            context.dataStore.edit { preferences ->
                preferences[stringPreferencesKey(getMessagesKey(uid))] = json
                preferences[stringPreferencesKey(getLastUpdateTimeKey(uid))] = currentTime
            }

            Timber.tag("MessagePrefs").d("✅ 保存消息到本地: uid=$uid, ${messages.size} 条, time=$currentTime")
        } catch (e: Exception) {
            // The exception is not rethrown, so a failed save is not visible to the caller.
            Timber.tag("MessagePrefs").e(e, "%s", "❌ 保存消息失败: uid=$uid")
        }
    }

    /**
     * 从本地加载消息列表
     */
    suspend fun loadMessages(context: Context, uid: Long): List<UserMessageDTO> {
        if (uid <= 0) {
            Timber.tag("MessagePrefs").w("⚠️ uid=$uid 无效，返回空列表")
            return emptyList()
        }

        return try {
            val prefs = context.dataStore.data.first()
            // A uid with nothing saved gets an empty list, the same result as a failed read.
            val json = prefs[stringPreferencesKey(getMessagesKey(uid))] ?: return emptyList()

            // The TypeToken keeps the generic element type, so Gson builds UserMessageDTO objects
            // rather than generic maps.
            val type = object : TypeToken<List<UserMessageDTO>>() {}.type
            // Gson returns null for a stored JSON null, which is turned into an empty list here.
            val messages = gson.fromJson<List<UserMessageDTO>>(json, type) ?: emptyList()

            Timber.tag("MessagePrefs").d("✅ 从本地加载消息: uid=$uid, ${messages.size} 条")
            messages
        } catch (e: Exception) {
            Timber.tag("MessagePrefs").e(e, "%s", "❌ 加载消息失败: uid=$uid")
            emptyList()
        }
    }

    /**
     * 获取最后更新时间
     */
    suspend fun getLastUpdateTime(context: Context, uid: Long): Long {
        if (uid <= 0) return 0

        return try {
            val prefs = context.dataStore.data.first()
            val timeStr = prefs[stringPreferencesKey(getLastUpdateTimeKey(uid))]
            // A missing or non-numeric value gives 0, the same as an invalid uid, so 0 means
            // nothing has been saved.
            timeStr?.toLongOrNull() ?: 0
        } catch (e: Exception) {
            Timber.tag("MessagePrefs").e(e, "%s", "❌ 获取最后更新时间失败: uid=$uid")
            0
        }
    }

    /**
     * 清除消息
     */
    suspend fun clearMessages(context: Context, uid: Long) {
        if (uid <= 0) {
            Timber.tag("MessagePrefs").w("⚠️ uid=$uid 无效，跳过清除")
            return
        }

        try {
            context.dataStore.edit { preferences ->
                preferences.remove(stringPreferencesKey(getMessagesKey(uid)))
                preferences.remove(stringPreferencesKey(getLastUpdateTimeKey(uid)))
            }

            Timber.tag("MessagePrefs").d("✅ 清除本地消息: uid=$uid")
        } catch (e: Exception) {
            Timber.tag("MessagePrefs").e(e, "%s", "❌ 清除消息失败: uid=$uid")
        }
    }

    /**
     * 清除所有用户的消息
     */
    suspend fun clearAllMessages(context: Context) {
        try {
            context.dataStore.edit { preferences ->
                // 获取所有以 messages_ 或 last_update_time_ 开头的 key 并删除
                val keysToRemove = preferences.asMap().keys.filter {
                    // For uid 7 this matches both messages_7 and last_update_time_7, along with
                    // the keys of every other user.
                    it.name.startsWith(KEY_MESSAGES_PREFIX) || it.name.startsWith(KEY_LAST_UPDATE_TIME_PREFIX)
                }
                keysToRemove.forEach { key ->
                    preferences.remove(key)
                }
            }

            Timber.tag("MessagePrefs").d("✅ 清除所有用户的消息")
        } catch (e: Exception) {
            Timber.tag("MessagePrefs").e(e, "%s", "❌ 清除所有消息失败")
        }
    }
}
