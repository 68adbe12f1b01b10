/*
 * Clears the local login and user data after logout. Any exception is logged instead of being
 * passed to the caller.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.auth.AuthSession
import timber.log.Timber

/** 清空本地登录与用户数据 */
internal suspend fun clearLocalSessionAfterLogout(context: Context) {
    try {
        AuthSession.clearLocalSession(context)
    } catch (e: Exception) {
        Timber.tag("HomeTab").e(e, "%s", "❌ 清空用户数据失败")
    }
}
