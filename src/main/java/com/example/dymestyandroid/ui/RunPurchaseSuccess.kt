/*
 * Runs the same wrap-up as the consume callback, but directly in the caller's coroutine. It never
 * switches dispatchers, so it runs on whatever thread the calling coroutine uses.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils
import timber.log.Timber

/** 购买成功后：取消 purchasing、Toast、关 Sheet、调用 onPurchaseSuccess */
internal suspend fun runPurchaseSuccess(
    context: Context,
    onDismiss: () -> Unit,
    onPurchaseSuccess: () -> Unit,
    isPurchasing: androidx.compose.runtime.MutableState<Boolean>
) {
    isPurchasing.value = false
    ToastUtils.showShort(context, context.getString(R.string.purchase_success))
    onDismiss()
    // An exception from onPurchaseSuccess is logged and dropped, so the flag reset, toast and
    // dismissal that already ran still stand.
    try {
        onPurchaseSuccess()
    } catch (e: Exception) {
        Timber.tag("ProfileTab").e(e, "%s", "调用 onPurchaseSuccess 失败")
    }
}
