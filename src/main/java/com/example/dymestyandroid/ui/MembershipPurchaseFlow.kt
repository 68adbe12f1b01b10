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
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SubscriptionPurchaseGuardResponse
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.SubscriptionPlan
import com.example.dymestyandroid.billing.SubscriptionPurchaseGuard
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.billing.isSubscriptionUpdate
import com.example.dymestyandroid.billing.launchMembershipPurchase
import com.example.dymestyandroid.billing.playPriceKey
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
        playPrices.value = queryAndCachePlaySubscriptionDetails(ctx, forceFreshConnection = true)

        // Success is handled in a coroutine on the caller's scope; on failure a blank message
        // falls back to the generic failure string in a short toast.
        launchMembershipPurchase(
            activity = activity,
            selectedSku = selectedSku,
            currentTier = currentUserTier,
            onPurchased = { purchase: Purchase ->
                scope.launch {
                    verifyMembershipPurchase(ctx, purchase, selectedSku, navController, onDismissRequest)
                }
            },
            onError = { error ->
                if (error.isNotBlank()) ToastUtils.showLong(ctx, error)
                else ToastUtils.showShort(ctx, ctx.getString(R.string.subscription_purchase_failed))
            }
        )
    } finally {
        isCheckingGuard.value = false
    }
}

/**
 * The membership screen's purchase: like the sheet's, but the update check and the purchase use
 * the server's membership record and time, the guard state goes out through setters, and a
 * verified purchase leaves the screen through verifySubscriptionPurchase.
 */
internal suspend fun startMembershipPurchase(
    context: Context,
    product: SubscriptionSku,
    isMembershipActive: Boolean,
    effectiveTier: String,
    packageType: Int?,
    activity: ComponentActivity,
    setCheckingPurchaseGuard: (Boolean) -> Unit,
    userRecord: UserRecordTimeData?,
    membershipServerDate: Long?,
    setPurchaseGuardResult: (SubscriptionPurchaseGuardResponse?) -> Unit,
    playPrices: Map<String, PlayLocalizedPrice>,
    coroutineScope: CoroutineScope,
    navController: NavHostController,
) {
    setCheckingPurchaseGuard(true)
    try {
        val activeSubscriptionPurchases = queryActiveSubscriptionPurchases(context)
        val isSubscriptionUpdate =
            isSubscriptionUpdate(activeSubscriptionPurchases, product, userRecord, membershipServerDate)
        // Only a new purchase asks the server guard; a Play upgrade or downgrade goes ahead.
        if (!isSubscriptionUpdate) {
            val purchaseGuard = SubscriptionPurchaseGuard.fetchPurchaseGuard()
            if (purchaseGuard != null && SubscriptionPurchaseGuard.shouldBlockPurchase(purchaseGuard, isSubscriptionUpdate)) {
                setPurchaseGuardResult(purchaseGuard)
                return
            }
        }
        Timber.tag("MembershipScreen").d(
            "%s",
            "开始购买订阅，playProductId=${product.playProductId}, basePlanId=${product.basePlanId}, " +
                "isSubscriptionUpdate=$isSubscriptionUpdate, membershipActive=$isMembershipActive, " +
                "tier=$effectiveTier, packageType=$packageType, " +
                "shownPrice=${playPrices[playPriceKey(product)]?.formattedPrice}"
        )
        // Fresh details for the purchase: the cache this fills supplies the offer token.
        queryAndCachePlaySubscriptionDetails(context, forceFreshConnection = true)

        launchMembershipPurchase(
            activity = activity,
            selectedSku = product,
            membershipRecord = userRecord,
            serverTimeMs = membershipServerDate,
            onPurchased = { purchase: Purchase ->
                coroutineScope.launch {
                    verifySubscriptionPurchase(context, purchase, product, navController)
                }
            },
            onError = { error ->
                if (error.isNotBlank()) ToastUtils.showLong(context, error)
                else ToastUtils.showShort(context, context.getString(R.string.subscription_purchase_failed))
            },
            legacyTier = effectiveTier,
        )
    } finally {
        setCheckingPurchaseGuard(false)
    }
}

/** What the purchase guard allows for the sheet's selected SKU. */
internal sealed class SubscriptionPurchaseGuardEligibility {
    /** The purchase may start, bought as [allowedPurchaseTargetTier]. */
    data class Allowed(val allowedPurchaseTargetTier: String) : SubscriptionPurchaseGuardEligibility()

    /** The server guard refuses; [guardResponse] feeds the guard dialog. */
    data class Blocked(val guardResponse: SubscriptionPurchaseGuardResponse) : SubscriptionPurchaseGuardEligibility()

    /** No decision could be made; a non-blank [errorText] is shown. */
    data class CheckFailed(val errorText: String?) : SubscriptionPurchaseGuardEligibility()
}

/**
 * Without a sign-in the login hint is shown and nothing is allowed. A VIP buying PRO is a Play
 * upgrade, which the guard never stops. Every other purchase asks the server guard for the target
 * tier; as in startMembershipPurchase, a guard that could not be fetched lets the purchase go
 * ahead.
 */
internal suspend fun resolveSubscriptionPurchaseGuardEligibility(
    showLoginRequired: () -> Unit,
    targetSku: SubscriptionSku,
    currentTier: String,
    isCurrentVip: Boolean,
    requestGuardPermission: suspend (String) -> SubscriptionPurchaseGuardResponse?,
): SubscriptionPurchaseGuardEligibility {
    if (!TokenManager.hasToken()) {
        showLoginRequired()
        return SubscriptionPurchaseGuardEligibility.CheckFailed(null)
    }
    val targetTier = targetSku.plan.name
    Timber.tag("MembershipBottomSheet").d("%s", "purchase guard check currentTier=$currentTier targetTier=$targetTier")
    if (isCurrentVip && targetSku.plan == SubscriptionPlan.PRO) {
        return SubscriptionPurchaseGuardEligibility.Allowed(targetTier)
    }
    val guard = requestGuardPermission(targetTier)
        ?: return SubscriptionPurchaseGuardEligibility.Allowed(targetTier)
    return if (SubscriptionPurchaseGuard.shouldBlockPurchase(guard, isSubscriptionUpdate = false)) {
        SubscriptionPurchaseGuardEligibility.Blocked(guard)
    } else {
        SubscriptionPurchaseGuardEligibility.Allowed(targetTier)
    }
}

/**
 * Starts the Play purchase of [selectedSku] for a guard-approved [targetTier]; a purchase Play
 * reports is verified with the server, and a failure is toasted as in startMembershipPurchase.
 */
internal fun launchSubscriptionPurchaseFlow(
    activity: ComponentActivity,
    selectedSku: SubscriptionSku,
    targetTier: String,
) {
    Timber.tag("MembershipBottomSheet").d("%s", "launch purchase ${selectedSku.playProductId}/${selectedSku.basePlanId} tier=$targetTier")
    launchMembershipPurchase(
        activity = activity,
        selectedSku = selectedSku,
        currentTier = null,
        onPurchased = { purchase: Purchase ->
            activity.lifecycleScope.launch {
                verifyMembershipPurchase(activity, purchase, selectedSku, null) {}
            }
        },
        onError = { error ->
            if (error.isNotBlank()) ToastUtils.showLong(activity, error)
            else ToastUtils.showShort(activity, activity.getString(R.string.subscription_purchase_failed))
        },
    )
}
