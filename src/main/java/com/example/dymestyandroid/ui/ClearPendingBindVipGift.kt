/*
 * Writes false to the pending bind-VIP-gift flag kept in UserPrefs.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.storage.UserPrefs

internal suspend fun clearPendingBindVipGift(context: Context) {
    UserPrefs.setPendingBindVipGift(context, false)
}
