/*
 * Suspends while UserPrefs stores false for the flag. Because it is private, it can only be used
 * within this file.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.storage.UserPrefs

/** 清空「绑定设备待赠送会员」持久化标记 */
private suspend fun resetPendingBindVipGift(context: Context) {
    UserPrefs.setPendingBindVipGift(context, false)
}
