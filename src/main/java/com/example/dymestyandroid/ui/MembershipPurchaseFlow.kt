/*
 * Runs a membership subscription purchase as one suspend flow. It reads the device's active Play
 * subscriptions to decide whether the chosen SKU changes an existing plan, asks the server guard
 * about new purchases, refreshes Play prices and then starts billing. The passed-in Compose states
 * are written directly, so the caller's UI observes the checking flag, the blocking dialog data
 * and the price map.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPurchaseGuard
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.isSubscriptionUpdate
import com.example.dymestyandroid.billing.launchMembershipPurchase
import com.example.dymestyandroid.billing.queryActiveSubscriptionPurchases
import com.example.dymestyandroid.billing.queryAndCachePlaySubscriptionDetails
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 执行订阅购买：先检查服务端购买防护，再刷新 Play 价格并发起购买
 * @param ctx Android Context
 * @param selectedSku 选中的订阅 SKU
 * @param currentUserTier 当前用户会员等级
 * @param isCurrentUserVIP 当前用户是否已是 VIP（用于日志）
 * @param activity 宿主 Activity
 * @param isCheckingGuard 购买防护检查状态
 * @param guardDialogData 防护拦截对话框数据
 * @param playPrices Play 本地化价格缓存
 * @param scope 用于后台协程的作用域
 * @param navController 导航控制器
 * @param onDismissRequest 关闭弹窗回调
 */
internal suspend fun startMembershipPurchase(
    ctx: Context,
    selectedSku: SubscriptionSku,
    currentUserTier: String,
    isCurrentUserVIP: Boolean,
    activity: ComponentActivity,
    isCheckingGuard: MutableState<Boolean>,
    guardDialogData: MutableState<SubscriptionPurchaseGuardResponse?>,
    playPrices: MutableState<Map<String, PlayLocalizedPrice>>,
    scope: CoroutineScope,
    navController: NavHostController,
    onDismissRequest: () -> Unit
) {
    // Set before the first suspend call; the finally block clears it on every exit, including the
    // guard return and any thrown exception.
    isCheckingGuard.value = true
    try {
        val activeSubscriptionPurchases = queryActiveSubscriptionPurchases(ctx)
        val isSubscriptionUpdate = isSubscriptionUpdate(activeSubscriptionPurchases, selectedSku, currentUserTier)
        // 非订阅变更时才检查服务端购买防护
        if (!isSubscriptionUpdate) {
            val purchaseGuard = SubscriptionPurchaseGuard.fetchPurchaseGuard()
            // A null guard response lets the purchase go ahead, and shouldBlockPurchase always
            // gets false here because this branch runs only for non-update purchases.
            if (purchaseGuard != null && SubscriptionPurchaseGuard.shouldBlockPurchase(purchaseGuard, isSubscriptionUpdate)) {
                // Exposing the response opens the guard dialog, and returning skips both the price
                // refresh and the billing launch.
                guardDialogData.value = purchaseGuard
                return
            }
        }
        Timber.tag("MembershipBottomSheet")
            .d("开始购买订阅，playProductId=${selectedSku.playProductId}, basePlanId=${selectedSku.basePlanId}, isSubscriptionUpdate=$isSubscriptionUpdate, isCurrentUserVIP=$isCurrentUserVIP")
        // The returned map replaces the whole price state.
        playPrices.value = queryAndCachePlaySubscriptionDetails(ctx, forceRefresh = true)

        // Success is handled in a coroutine on the caller's scope; on failure a blank message
        // falls back to the generic failure string in a short toast.
        launchMembershipPurchase(
            activity = activity,
            selectedSku = selectedSku,
            currentUserTier = currentUserTier,
            onSuccess = { purchase: Purchase ->
                scope.launch {
                    handlePurchaseResult(ctx, purchase, selectedSku, navController, onDismissRequest)
                }
            },
            onFailed = { error ->
                if (error.isNotBlank()) ToastUtils.showLong(ctx, error)
                else ToastUtils.showShort(ctx, ctx.getString(R.string.subscription_purchase_failed))
            }
        )
    } finally {
        isCheckingGuard.value = false
    }
}
