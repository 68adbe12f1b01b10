/*
 * Stores a single token string in private SharedPreferences. init must run first; it keeps the
 * application context's preferences. Until then, reads return null, writes are dropped, and each
 * call logs a warning.
 */
package com.example.dymestyandroid.api

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.example.dymestyandroid.logging.SensitiveLog
import timber.log.Timber

/**
 * Token管理器：管理Cookie token的存储和访问
 */
object TokenManager {
    private const val PREF_NAME = "app_token_prefs"
    private const val KEY_TOKEN = "user_token"

    private var sharedPreferences: SharedPreferences? = null

    private fun prefsOrNull(): SharedPreferences? {
        if (sharedPreferences != null) {
            return sharedPreferences
        }
        Timber.tag("TokenManager").w("⚠️ TokenManager 未初始化，当前操作降级处理")
        return null
    }

    fun init(context: Context) {
        sharedPreferences = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        Timber.tag("TokenManager").d("✅ TokenManager 初始化完成")
        Timber.tag("TokenManager").d("📁 SharedPreferences: $PREF_NAME")
    }

    fun getToken(): String? {
        return prefsOrNull()?.getString(KEY_TOKEN, null)
    }

    fun saveToken(token: String) {
        prefsOrNull()?.edit {
            putString(KEY_TOKEN, token)
        } ?: return
        Timber.tag("TokenManager").d("💾 saveToken: ${SensitiveLog.redactCredentialSummary(token)}")
    }

    fun clearToken() {
        prefsOrNull()?.edit {
            remove(KEY_TOKEN)
        } ?: return
        Timber.tag("TokenManager").d("🗑️ clearToken: done")
    }

    fun hasToken(): Boolean {
        // A stored empty string counts as having no token, the same as a missing one.
        return !getToken().isNullOrEmpty()
    }
}
