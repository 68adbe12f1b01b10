/*
 * Wipes the local sign-in session through AuthSession and logs any exception instead of letting it
 * reach the caller.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.auth.AuthSession

import timber.log.Timber

private suspend fun clearLocalUserData(ctx: Context) {
    try {
        AuthSession.clearLocalSession(ctx)
    } catch (e: Exception) {
        Timber.tag("RecordingTab").e(e, "%s", "❌ 清空用户数据失败")
    }
}
