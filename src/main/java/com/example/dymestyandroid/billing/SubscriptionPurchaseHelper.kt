/*
 * Turns Google Play subscription purchases into server-confirmed membership.
 * completeSubscriptionPurchase checks the purchase's first product id and sends a verify request.
 * It then polls the user record until a non-STANDARD tier shows or attempts run out, and stores
 * the result in MembershipStatusCache. restoreLatestSubscription picks the newest purchased entry
 * and feeds it through the same path. loadAndroidPackages and findVipPurchase are separate lookups
 * that never touch the cache.
 */
package com.example.dymestyandroid.billing

import android.app.Activity
import android.content.Context
import androidx.navigation.NavHostController
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserVipPackage
import com.example.dymestyandroid.api.VerifySubscriptionRequest
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.notifyMembershipShouldRefresh
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import timber.log.Timber

object SubscriptionPurchaseHelper {
    private const val TAG = "SubscriptionPurchase"

    /**
     * Server code checked only after a failed verify, to add an environment-matching hint to the
     * error message.
     */
    private const val MEMBERSHIP_VERIFY_FAILED = 40016

    /** 订阅校验环境，固定为 PRODUCTION。 */
    private fun subscriptionVerifyEnvironment(): String = "PRODUCTION"

    /**
     * Either condition is enough, so a response with code 200 passes even when result is false.
     */
    private fun isApiSuccess(response: ApiResponse<*>): Boolean {
        return response.code == 200 || response.result == true
    }

    /**
     * Errors never propagate: a non-200 code or any exception yields an empty list, the same as a
     * server with no packages. Otherwise only entries with status 1 and platform ANDROID, in any
     * case, are kept.
     */
    suspend fun loadAndroidPackages(): List<UserVipPackage> {
        return try {
            val response = ApiProvider.service.getVipPackageList().handle()
            if (response.code != 200) {
                Timber.tag(TAG).w("loadAndroidPackages failed: ${response.message}")
                return emptyList()
            }
            (response.data ?: emptyList())
                .filter { it.status == 1 && it.platform.equals("ANDROID", ignoreCase = true) }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "loadAndroidPackages error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Returns the first purchase, in list order, among those purchasedSubscriptionsOnly keeps,
     * that has any product SubscriptionPlan.isVipProduct accepts; null if none does.
     */
    fun findVipPurchase(purchases: List<Purchase>): Purchase? =
        purchases.purchasedSubscriptionsOnly().firstOrNull { purchase ->
            purchase.products.any { id -> SubscriptionPlan.isVipProduct(id) }
        }

    /**
     * 校验 token、拉取最新会员数据，并写入本地会员缓存。
     * 返回的 [UserRecordTimeData] 即最新接口数据（可能为 null）。
     */
    suspend fun completeSubscriptionPurchase(
        context: Context,
        uid: Long,
        purchase: Purchase,
        basePlanId: String? = null
    ): Result<UserRecordTimeData?> {
        // Only the first product id is used, so a purchase with no products or a whitespace-only
        // id fails before any network call.
        val productId = purchase.products.firstOrNull()?.trim().orEmpty()
        if (productId.isBlank()) {
            return Result.failure(IllegalStateException("Purchase productId is empty"))
        }
        if (!SubscriptionPlan.isValidSubscriptionProduct(productId)) {
            return Result.failure(
                IllegalStateException(
                    "Unknown subscription product: $productId (expected ${SubscriptionPlan.ALL_PLAY_PRODUCT_IDS})"
                )
            )
        }

        // A blank or whitespace-only basePlanId is sent as null rather than as an empty string.
        val request = VerifySubscriptionRequest(
            platform = "ANDROID",
            environment = subscriptionVerifyEnvironment(),
            productId = productId,
            basePlanId = basePlanId?.trim()?.takeIf { it.isNotEmpty() },
            purchaseToken = purchase.purchaseToken,
            orderId = purchase.orderId
        )
        // Only the first 12 characters of the purchase token reach the log.
        Timber.tag(TAG).d(
            "verifySubscription start uid=$uid productId=$productId basePlanId=${request.basePlanId}" +
                " environment=${request.environment} purchaseToken=${purchase.purchaseToken?.take(12)}..."
        )
        // Exceptions from this call are not caught here, so they reach the caller instead of
        // becoming a Result.failure.
        val verifyResponse = ApiProvider.service.verifySubscription(request).handle()
        Timber.tag(TAG).d(
            "verifySubscription response code=${verifyResponse.code} result=${verifyResponse.result}" +
                " message=${verifyResponse.message} tier=${verifyResponse.data?.tier}"
        )
        if (!isApiSuccess(verifyResponse)) {
            val msg = verifyResponse.message?.takeIf { it.isNotBlank() } ?: "Verify subscription failed"
            val hint = if (verifyResponse.code == MEMBERSHIP_VERIFY_FAILED) {
                "\n请确认测试账号、productId 与 Google Play 沙盒/正式环境一致。"
            } else {
                ""
            }
            // Example: code 40016 with a blank message becomes "[40016] Verify subscription
            // failed" followed by the hint line.
            return Result.failure(Exception("[${verifyResponse.code}] $msg$hint"))
        }

        // Verification has already passed here, so a null refresh still returns success, and the
        // cache is written only when data came back.
        val latest = refreshUserRecordTimeWithRetry()
        if (latest != null) {
            MembershipStatusCache.save(context, uid, latest)
            Timber.tag(TAG).d("membership cache updated after purchase: tier=${latest.tier}")
        } else {
            Timber.tag(TAG).w("getUserRecordTime returned no data after verify; UI may show stale tier")
        }
        return Result.success(latest)
    }

    /** 购买校验成功后，短暂重试拉取以避免后端尚未刷新会员时仍显示免费版 */
    private suspend fun refreshUserRecordTimeWithRetry(
        maxAttempts: Int = 3,
        delayMs: Long = 1500
    ): UserRecordTimeData? {
        // Keeps the last good payload so a STANDARD result can still be returned if later attempts
        // fail.
        var lastData: UserRecordTimeData? = null
        // With the defaults 3 and 1500, a non-STANDARD tier on attempt 0 returns at once;
        // otherwise it waits 1500 ms and retries, and attempt 2 returns whatever it gets, so
        // waiting is capped at 3000 ms. The return inside repeat exits the whole function.
        repeat(maxAttempts) { attempt ->
            try {
                val response = ApiProvider.service.getUserRecordTime().handle()
                if (response.code == 200 && response.data != null) {
                    lastData = response.data
                    if (MembershipState.normalizeTier(lastData?.tier) != "STANDARD" ||
                        attempt == maxAttempts - 1
                    ) {
                        return response.data
                    }
                    Timber.tag(TAG).d("getUserRecordTime still STANDARD, retry ${attempt + 1}/$maxAttempts")
                } else {
                    Timber.tag(TAG).w("getUserRecordTime failed: code=${response.code} msg=${response.message}")
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w("getUserRecordTime error: ${e.message}")
            }
            // Skips the wait after the final attempt.
            if (attempt < maxAttempts - 1) {
                delay(delayMs)
            }
        }
        // Reached only when the last attempt failed: null if every call failed, else an earlier
        // STANDARD payload.
        return lastData
    }

    /** How a purchase started by [purchaseProduct] ended. */
    sealed class PurchaseResult {
        /** Paid in Play and verified by the server; [record] is the refreshed membership. */
        data class Success(val record: UserRecordTimeData?) : PurchaseResult()
        data object Cancelled : PurchaseResult()
        data class Error(val message: String) : PurchaseResult()
        /** Play holds the purchase as pending, so it is not paid yet and is not verified. */
        data object Pending : PurchaseResult()
    }

    /**
     * Buys [productId] through Play (launchMembershipPurchase) and verifies it with
     * completeSubscriptionPurchase; [onResult] gets the outcome once. A verified purchase also
     * flags the screens below [navController] to refresh membership.
     */
    suspend fun purchaseProduct(
        activity: Activity,
        productId: SubscriptionSku,
        navController: NavHostController?,
        onResult: (PurchaseResult) -> Unit,
    ) {
        val uid = UserPrefs.loadUser(activity)?.id
        if (uid == null) {
            onResult(PurchaseResult.Error("User not logged in"))
            return
        }
        // Play answers through the billing listener, possibly more than once; only the first
        // answer counts. A blank error is a user cancel.
        val outcome: Result<Purchase> = suspendCancellableCoroutine { cont ->
            launchMembershipPurchase(
                activity = activity,
                selectedSku = productId,
                currentTier = null,
                onPurchased = { purchase -> if (cont.isActive) cont.resume(Result.success(purchase)) },
                onError = { error -> if (cont.isActive) cont.resume(Result.failure(Exception(error))) },
            )
        }
        val purchase = outcome.getOrElse { e ->
            val message = e.message.orEmpty()
            onResult(if (message.isBlank()) PurchaseResult.Cancelled else PurchaseResult.Error(message))
            return
        }
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            onResult(PurchaseResult.Pending)
            return
        }
        // A failing verify request counts like a failed verify.
        val verified = runCatching {
            completeSubscriptionPurchase(activity, uid, purchase, productId.basePlanId)
        }.getOrElse { Result.failure(it) }
        if (verified.isSuccess) {
            navController?.let { nav ->
                withContext(Dispatchers.Main) { notifyMembershipShouldRefresh(nav) }
            }
            onResult(PurchaseResult.Success(verified.getOrNull()))
        } else {
            Timber.tag(TAG).w("purchaseProduct verify failed: ${verified.exceptionOrNull()?.message}")
            onResult(
                PurchaseResult.Error(verified.exceptionOrNull()?.message ?: "Verify subscription failed")
            )
        }
    }

    suspend fun restoreLatestSubscription(
        context: Context,
        uid: Long,
        purchases: List<Purchase>
    ): Result<UserRecordTimeData?> {
        // Only PURCHASED entries are candidates; purchases in any other state are ignored.
        val active = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (active.isEmpty()) {
            return Result.failure(IllegalStateException("No active subscription"))
        }
        // The largest purchaseTime wins, and maxByOrNull breaks ties in favour of the earliest
        // entry in the list.
        val latest = active.maxByOrNull { it.purchaseTime }
            ?: return Result.failure(IllegalStateException("No latest subscription"))
        val productId = latest.products.firstOrNull()?.trim().orEmpty()
        if (!SubscriptionPlan.isValidSubscriptionProduct(productId)) {
            return Result.failure(IllegalStateException("Unknown subscription product: $productId"))
        }
        // basePlanId is null, so the restore request carries no base plan.
        return completeSubscriptionPurchase(context, uid, latest, null)
    }
}
