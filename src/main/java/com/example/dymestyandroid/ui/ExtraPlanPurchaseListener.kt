/*
 * Handles Play billing results for an extra-hours plan purchase. A completed purchase is sent to
 * the backend for verification in a coroutine on scope. Only a 200 response leads to consuming it
 * through the billing manager with a callback that finishes the flow. isPurchasing is set true
 * while this runs and is cleared on every exit path. Billing errors go to the shared
 * handlePurchaseError.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.VerifyProductRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.billing.BillingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 小时包购买监听器
 */
internal class ExtraPlanPurchaseListener(
    private val scope: CoroutineScope,
    private val isPurchasing: MutableState<Boolean>,
    private val billingManager: MutableState<BillingManager?>,
    private val ctx: Context,
    private val onDismiss: () -> Unit,
    private val onPurchaseSuccess: () -> Unit
) : BillingManager.BillingListener {

    override fun onPurchased(purchase: Purchase) {
        scope.launch {
            isPurchasing.value = true
            try {
                // Only the first product id is used; an empty products list throws here and ends
                // in the catch below.
                val productId = purchase.products[0].trim()
                val quantity = purchase.quantity

                Timber.tag("ProfileTab").d("═══════════════════════════════════════════")
                Timber.tag("ProfileTab").d("🛒 处理购买：productId=$productId, quantity=$quantity")
                // Only the first 20 characters of the token are logged.
                Timber.tag("ProfileTab").d("purchaseToken=${purchase.purchaseToken?.take(20)}...")
                Timber.tag("ProfileTab").d("orderId=${purchase.orderId}")

                // 调用后端验证
                val request = VerifyProductRequest(
                    platform = "ANDROID",
                    productId = productId,
                    purchaseToken = purchase.purchaseToken,
                    environment = "PRODUCTION",
                    quantity = quantity
                )

                val response = ApiProvider.service.verifyProduct(request).handle()

                // Any code other than 200 returns before consuming, so the purchase is left
                // unconsumed.
                if (response.code != 200) {
                    isPurchasing.value = false
                    Timber.tag("ProfileTab").e("验证失败: ${response.message}")
                    return@launch
                }

                Timber.tag("ProfileTab").d("🔄 [小时包购买] 验证成功，开始消耗订单...")
                // Consumption happens only after the backend accepts the purchase. If
                // billingManager is null, nothing is consumed and no result handler runs.
                // The consume callback relaunches in scope; both outcomes finish as a success. The
                // finally block below has already cleared isPurchasing by then.
                billingManager.value?.consumePurchase(
                    purchase.purchaseToken,
                    PurchaseConsumeCallback(scope, ctx, onDismiss, onPurchaseSuccess, isPurchasing)
                )

            } catch (e: Exception) {
                // Failures are only logged; neither onDismiss nor onPurchaseSuccess runs, and
                // finally still clears isPurchasing.
                Timber.tag("ProfileTab").e(e, "%s", "验证购买失败")
            } finally {
                isPurchasing.value = false
            }
        }
    }

    /**
     * Errors are handled on the same scope and clear the same isPurchasing state.
     */
    override fun onPurchaseError(error: String) {
        scope.launch {
            handlePurchaseError(error, isPurchasing)
        }
    }
}
