/*
 * Sets the pending register VIP gift flag in UserPrefs to false from within a coroutine.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

/**
 * 清理“新注册赠送 VIP 待提示”标记。
 */
suspend fun clearPendingRegisterVipGift(context: Context) {
    UserPrefs.setPendingRegisterVipGift(context, false)
}
