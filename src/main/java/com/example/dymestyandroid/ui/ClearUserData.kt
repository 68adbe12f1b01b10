/*
 * Clears the locally stored auth session, logging any exception instead of passing it to the
 * caller.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.auth.AuthSession
import timber.log.Timber

internal suspend fun clearUserData(context: Context) {
  try {
    AuthSession.clearLocalSession(context)
  } catch (e: Exception) {
    Timber.tag("ProfileTab").e(e, "%s", "❌ 清空用户数据失败")
  }
}
