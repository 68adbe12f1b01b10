/*
 * Runs the same success sequence as the other purchase handlers: clear the flag, toast, dismiss,
 * then refresh. Only a failing refresh is logged.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

import timber.log.Timber

/**
 * 处理购买成功（不输出过程日志）
 */
private suspend fun onPurchasedQuiet(
    ctx: Context,
    onDismiss: () -> Unit,
    onPurchaseSuccess: () -> Unit,
    isPurchasingDelegate: MutableState<Boolean>
) {
    isPurchasingDelegate.value = false
    ToastUtils.showShort(ctx, ctx.getString(R.string.purchase_success))
    onDismiss()
    // A throw from the refresh is logged and not rethrown.
    try {
        onPurchaseSuccess()
    } catch (e: Exception) {
        Timber.tag("ProfileTab").e(e, "%s", "调用 onPurchaseSuccess 失败")
    }
}
