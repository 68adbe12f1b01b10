/*
 * Finishes a purchase that the server verified but whose order consumption failed. It clears the
 * purchasing flag, still shows the success toast and closes the sheet, then refreshes membership.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

import timber.log.Timber

/**
 * 订单消耗失败后的处理（购买已验证成功）
 */
private suspend fun onPurchasedError(
    ctx: Context,
    onDismiss: () -> Unit,
    onPurchaseSuccess: () -> Unit,
    isPurchasingDelegate: MutableState<Boolean>
) {
    isPurchasingDelegate.value = false
    ToastUtils.showShort(ctx, ctx.getString(R.string.purchase_success))
    onDismiss()
    // 刷新会员状态
    Timber.tag("ProfileTab").d("准备调用 onPurchaseSuccess 刷新会员状态...")
    // A throw from onPurchaseSuccess is logged and not rethrown, and the sheet is already closed
    // by this point.
    try {
        onPurchaseSuccess()
        Timber.tag("ProfileTab").d("onPurchaseSuccess 调用完成")
    } catch (e: Exception) {
        Timber.tag("ProfileTab").e(e, "%s", "调用 onPurchaseSuccess 失败")
    }
}
