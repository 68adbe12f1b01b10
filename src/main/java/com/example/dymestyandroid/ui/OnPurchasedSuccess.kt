/*
 * Handles a verified, consumed purchase in a fixed order. It clears the purchasing flag, shows the
 * success toast, closes the sheet, then refreshes membership. Each step is bracketed by logs under
 * the ProfileTab tag.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.ToastUtils

import timber.log.Timber

/**
 * 处理购买成功
 */
private suspend fun onPurchasedSuccess(
    ctx: Context,
    onDismiss: () -> Unit,
    onPurchaseSuccess: () -> Unit,
    isPurchasingDelegate: MutableState<Boolean>
) {
    // Cleared first, so the purchasing state ends even if a later step throws.
    isPurchasingDelegate.value = false
    
    // 显示成功提示
    ToastUtils.showShort(ctx, ctx.getString(R.string.purchase_success))
    
    // 关闭 Sheet
    Timber.tag("ProfileTab").d("🔄 [小时包购买] 准备关闭 Sheet...")
    onDismiss()
    Timber.tag("ProfileTab").d("✅ [小时包购买] Sheet 已关闭")
    
    // 刷新会员状态
    Timber.tag("ProfileTab").d("🔄 [小时包购买] 准备调用 onPurchaseSuccess...")
    // Guarded so that a failing refresh is only logged; the toast and dismissal have already
    // happened.
    try {
        onPurchaseSuccess()
        Timber.tag("ProfileTab").d("✅ onPurchaseSuccess 调用完成")
    } catch (e: Exception) {
        Timber.tag("ProfileTab").e(e, "%s", "❌ 调用 onPurchaseSuccess 失败")
    }
}
