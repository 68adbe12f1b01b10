/*
 * Clears the purchasing flag after a failed purchase, and logs the error at debug level only when
 * it is non-empty.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import timber.log.Timber

/** 购买失败：取消 loading、打一条调试日志 */
internal suspend fun handlePurchaseError(error: String, isPurchasing: MutableState<Boolean>) {
    isPurchasing.value = false
    if (error.isNotEmpty()) {
        Timber.tag("ProfileTab").d("%s", error)
    }
}
