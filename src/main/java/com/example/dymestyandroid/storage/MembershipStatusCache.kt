/*
 * Caches membership data per user as Gson JSON in a private preferences file, under a key that
 * embeds the uid. save writes or removes the entry and load reads it back. Ids of zero or less are
 * ignored, and load returns null for them. Storage or parse exceptions are logged and swallowed,
 * so save never throws and load falls back to null.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import com.example.dymestyandroid.api.UserRecordTimeData
import com.google.gson.Gson
import timber.log.Timber

/**
 * 会员状态本地缓存
 */
object MembershipStatusCache {
    private const val TAG = "MembershipStatusCache"
    private const val PREFS_NAME = "rennorio_membership"

    fun save(context: Context, uid: Long, data: UserRecordTimeData?) {
        if (uid <= 0) return
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (data != null) {
                // A new Gson instance serializes the whole object; a different uid gets its own
                // key, so one user's entry does not overwrite another's.
                prefs.edit().putString("membership_$uid", Gson().toJson(data)).apply()
                Timber.tag(TAG).d("saved membership cache uid=$uid tier=${data.tier}")
            } else {
                // Passing null deletes the user's entry instead of storing null.
                prefs.edit().remove("membership_$uid").apply()
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "save failed: ${e.message}")
        }
    }

    fun load(context: Context, uid: Long): UserRecordTimeData? {
        if (uid <= 0) return null
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing entry returns null without logging.
            val json = prefs.getString("membership_$uid", null) ?: return null
            // Malformed JSON makes fromJson throw; that is caught below and turns into null.
            Gson().fromJson(json, UserRecordTimeData::class.java)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "load failed: ${e.message}")
            null
        }
    }
}
