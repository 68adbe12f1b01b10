/*
 * Handles a completed Play Billing purchase. It sends the purchase's first product ID, token and
 * quantity to the server for verification. On a 200 response it consumes the order through the
 * BillingManager held in the state, and both consume outcomes lead to the same success handling:
 * clear the flag, toast, dismiss the sheet, refresh membership. On any other code, or on any
 * exception, it only logs. The purchasing flag is shared with the UI, which reads it while this
 * runs.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.VerifyProductRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.billing.BillingManager
import com.example.dymestyandroid.utils.ToastUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * 处理购买回调
 */
private suspend fun onPurchased(
    purchase: Purchase,
    scope: CoroutineScope,
    isPurchasingDelegate: MutableState<Boolean>,
    billingManagerDelegate: MutableState<BillingManager?>,
    ctx: Context,
    onDismiss: () -> Unit,
    onPurchaseSuccess: () -> Unit
) {
    // Set before any work so the UI shows a purchase in progress.
    isPurchasingDelegate.value = true
    // Any throw in this block is logged by the catch below, including indexing an empty product
    // list or a failing verify call, and then finally runs.
    try {
        // 1. 提取商品 ID 和数量
        val productId = purchase.products[0].trim()
        val quantity = purchase.quantity
        
        Timber.tag("ProfileTab").d("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        Timber.tag("ProfileTab").d("🛒 处理购买：productId=$productId, quantity=$quantity")
        // Logs only the first 20 characters of the token. A 100-character token prints its first
        // 20 characters followed by "...".
        Timber.tag("ProfileTab").d("purchaseToken=${purchase.purchaseToken?.take(20)}...")
        Timber.tag("ProfileTab").d("orderId=${purchase.orderId}")
        
        // 2. 验证交易
        val request = VerifyProductRequest(
            platform = "ANDROID",
            productId = productId,
            purchaseToken = purchase.purchaseToken,
            environment = "PRODUCTION",
            quantity = quantity
        )
        val response = handle(ApiProvider.service.verifyProduct(request))
        
        // Only code 200 counts as verified; any other code logs the server message and skips
        // consumption.
        if (response.code == 200) {
            // 3. 验证成功后，消耗小时包订单
            Timber.tag("ProfileTab").d("🔄 [小时包购买] 验证成功，开始消耗订单...")
            val billingManager = billingManagerDelegate.value
            // Consuming lets the same hourly pack be bought again. The ?. call skips consumption
            // and all success handling when no manager is held.
            billingManager?.consumePurchase(purchase.purchaseToken, object : BillingManager.ConsumeCallback {
                override fun onSuccess() {
                    Timber.tag("ProfileTab").d("✅ [小时包购买] 订单消耗成功，可以重复购买")
                    // The callback is not suspending, so the UI steps are launched in the caller's
                    // scope and may run after this function has returned.
                    scope.launch {
                        isPurchasingDelegate.value = false
                        // 显示成功提示
                        ToastUtils.showShort(ctx, ctx.getString(R.string.purchase_success))
                        // 关闭 Sheet
                        Timber.tag("ProfileTab").d("🔄 [小时包购买] 准备关闭 Sheet...")
                        onDismiss()
                        Timber.tag("ProfileTab").d("✅ [小时包购买] Sheet 已关闭")
                        // 刷新会员状态
                        Timber.tag("ProfileTab").d("🔄 [小时包购买] 准备调用 onPurchaseSuccess...")
                        try {
                            onPurchaseSuccess()
                            Timber.tag("ProfileTab").d("✅ onPurchaseSuccess 调用完成")
                        } catch (e: Exception) {
                            Timber.tag("ProfileTab").e(e, "%s", "❌ 调用 onPurchaseSuccess 失败")
                        }
                    }
                }
                
                // Verification already succeeded, so a failed consume still ends with the success
                // toast, dismissal and refresh.
                override fun onError(error: String) {
                    Timber.tag("ProfileTab").e("❌ [小时包购买] 订单消耗失败: %s", error)
                    scope.launch {
                        isPurchasingDelegate.value = false
                        // 即使消耗失败，购买验证已成功，仍然显示成功
                        ToastUtils.showShort(ctx, ctx.getString(R.string.purchase_success))
                        onDismiss()
                        // 刷新会员状态
                        Timber.tag("ProfileTab").d("准备调用 onPurchaseSuccess 刷新会员状态...")
                        try {
                            onPurchaseSuccess()
                            Timber.tag("ProfileTab").d("onPurchaseSuccess 调用完成")
                        } catch (e: Exception) {
                            Timber.tag("ProfileTab").e(e, "%s", "调用 onPurchaseSuccess 失败")
                        }
                    }
                }
                
            })
        } else {
            isPurchasingDelegate.value = false
            Timber.tag("ProfileTab").e("验证失败: ${response.message}")
        }
    } catch (e: Exception) {
        Timber.tag("ProfileTab").e(e, "%s", "验证购买失败")
    } finally {
        // Runs on every exit, including right after consumePurchase is started, so the flag is
        // false when this function returns.
        isPurchasingDelegate.value = false
    }
}
