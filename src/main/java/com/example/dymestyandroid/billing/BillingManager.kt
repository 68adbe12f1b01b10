/*
 * Wraps the Google Play Billing library: it queries subscription and one-time product details and
 * localized prices, lists and consumes owned purchases, restores subscriptions and launches
 * purchase flows. Every instance shares one BillingClient, its connection bookkeeping, a
 * main-thread Handler and one active purchase listener, all held in the companion object, so
 * constructing a registering instance redirects purchase results to its listener. Product-detail
 * and restore queries go through startConnection, which queues ready callbacks while a single
 * setup is in flight; queryPurchases, queryInAppPurchases and consumePurchase instead require an
 * already ready client. A purchase runs from launchPurchaseInternal through
 * handleProductDetailsResponse to the Play sheet, and its result arrives in
 * GlobalPurchasesListener, which logs analytics from the pending context and calls the active
 * listener.
 */
package com.example.dymestyandroid.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.ModuleAnalytics
import timber.log.Timber

/**
 * The constructor's listener receives errors through the notifyPurchaseError fallback. When
 * registerAsPurchaseListener is true, it also becomes the process-wide target for purchase results
 * and replaces whatever listener was registered before.
 */
class BillingManager(
    context: Context,
    private val listener: BillingListener,
    private val registerAsPurchaseListener: Boolean = true,
) {
    /**
     * Receives purchase outcomes. onPurchased gets only the first purchase of a successful update,
     * and onPurchaseError receives an empty string when the user cancels in the Play sheet.
     */
    interface BillingListener {
        fun onPurchased(purchase: Purchase)
        fun onPurchaseError(error: String)
    }

    /**
     * Result of consumePurchase, always delivered on the main thread. onError also fires without
     * any Play call when the client is not ready.
     */
    interface ConsumeCallback {
        fun onSuccess()
        fun onError(error: String)
    }

    /**
     * Receives purchases already filtered to the PURCHASED state, or an empty list on a not-ready
     * client or a failed query; it is called on the main thread.
     */
    fun interface QueryPurchasesCallback {
        fun onResult(purchases: List<Purchase>)
    }

    /**
     * Analytics context for the purchase in flight. It is captured at launch so the asynchronous
     * result handler can attribute a success, failure or cancel to the page and kind that started
     * it.
     */
    private data class PurchaseAnalyticsContext(
        val productId: String,
        val kind: String,
        val page: String
    )

    /**
     * The application context is kept instead of the passed one, so the manager does not hold an
     * Activity; it resolves every string resource used in error messages.
     */
    private val appContext = context.applicationContext
    /**
     * Log tag for instance methods; the companion code repeats the same literal.
     */
    private val tag = "BillingManager"

    /**
     * Returns, on the main thread, the ids Play reports back for the two hard-coded subscription
     * product ids. Ids that Play does not return are left out, so the list holds zero, one or two
     * entries.
     */
    fun queryAllSubscriptions(onResult: (List<String>) -> Unit) {
        startConnection {
            // The ready callback runs after a successful setup or when the client was already
            // ready, but the shared client can be recreated in between, so readiness is checked
            // again here.
            if (!billingClient.isReady) {
                mainHandler.post { onResult(emptyList()) }
                return@startConnection
            }
            val productIds = listOf("com.rennorio.vip", "com.rennorio.pro")
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                )
                .build()
            billingClient.queryProductDetailsAsync(params) { result, queryProductDetailsResult ->
                val ids = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Maps the returned details to their product ids. On any non-OK code the
                    // caller gets an empty list, the same as when nothing matches.
                    queryProductDetailsResult.productDetailsList.map { it.productId }
                } else {
                    Timber.tag(tag).w("Failed to query subscriptions: ${result.debugMessage}")
                    emptyList()
                }
                mainHandler.post { onResult(ids) }
            }
        }
    }

    /**
     * Queries every id in SubscriptionPlan.ALL_PLAY_PRODUCT_IDS as a subscription and returns the
     * prices that parsePlayLocalizedPrices builds. As a side effect it refreshes
     * PlaySubscriptionDetailsCache, which launchPurchaseInternal later reads ProductDetails from.
     */
    fun querySubscriptionLocalizedPrices(
        forceFreshConnection: Boolean = false,
        onResult: (Map<String, PlayLocalizedPrice>) -> Unit,
    ) {
        // Recreating the shared client drops the current connection, any queued ready callbacks
        // and both details caches. It must therefore run before startConnection queues the query
        // below.
        if (forceFreshConnection) {
            recreateBillingClientForFreshPrices()
        }
        startConnection {
            if (!billingClient.isReady) {
                Timber.tag(tag).w("BillingClient not ready, cannot query localized prices")
                // Clearing the cache on every failure path keeps it from serving ProductDetails or
                // prices from an earlier query after a failed one.
                PlaySubscriptionDetailsCache.clear()
                mainHandler.post { onResult(emptyMap()) }
                return@startConnection
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    SubscriptionPlan.ALL_PLAY_PRODUCT_IDS.map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                )
                .build()
            Timber.tag(tag).d("%s", "querySubscriptionLocalizedPrices via shared BillingClient forceFresh=$forceFreshConnection")
            billingClient.queryProductDetailsAsync(params) { result, queryProductDetailsResult ->
                val details = queryProductDetailsResult.productDetailsList
                val prices = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val parsed = parsePlayLocalizedPrices(details)
                    // The cache is filled only when at least one price parsed. An OK response that
                    // yields no parsable prices clears the cache instead, so later purchases fall
                    // back to a live query.
                    if (parsed.isNotEmpty()) {
                        PlaySubscriptionDetailsCache.update(details, parsed)
                    } else {
                        PlaySubscriptionDetailsCache.clear()
                    }
                    parsed
                } else {
                    Timber.tag(tag).w(
                        "Failed to query localized prices: code=${result.responseCode} msg=${result.debugMessage}"
                    )
                    PlaySubscriptionDetailsCache.clear()
                    emptyMap()
                }
                mainHandler.post { onResult(prices) }
            }
        }
    }

    /**
     * Same flow as querySubscriptionLocalizedPrices, but for one-time products, using the caller's
     * ids and PlayInAppDetailsCache.
     */
    fun queryInAppLocalizedPrices(
        productIds: List<String>,
        forceFreshConnection: Boolean = false,
        onResult: (Map<String, PlayInAppLocalizedPrice>) -> Unit,
    ) {
        // Normalizes the ids: for example [" pack ", "pack", ""] becomes ["pack"]. With nothing
        // left, the method answers an empty map on the main thread without connecting and without
        // touching the cache.
        val ids = productIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) {
            mainHandler.post { onResult(emptyMap()) }
            return
        }
        if (forceFreshConnection) {
            recreateBillingClientForFreshPrices()
        }
        startConnection {
            if (!billingClient.isReady) {
                Timber.tag(tag).w("BillingClient not ready, cannot query in-app prices")
                PlayInAppDetailsCache.clear()
                mainHandler.post { onResult(emptyMap()) }
                return@startConnection
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    ids.map { id ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
                )
                .build()
            Timber.tag(tag).d("queryInAppLocalizedPrices ids=$ids forceFresh=$forceFreshConnection")
            billingClient.queryProductDetailsAsync(params) { result, queryProductDetailsResult ->
                val details = queryProductDetailsResult.productDetailsList
                val prices = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val parsed = parsePlayInAppLocalizedPrices(details, ids)
                    if (parsed.isNotEmpty()) {
                        PlayInAppDetailsCache.update(details, parsed)
                    } else {
                        PlayInAppDetailsCache.clear()
                    }
                    parsed
                } else {
                    Timber.tag(tag).w(
                        "Failed to query in-app prices: code=${result.responseCode} msg=${result.debugMessage}"
                    )
                    PlayInAppDetailsCache.clear()
                    emptyMap()
                }
                mainHandler.post { onResult(prices) }
            }
        }
    }

    /**
     * Runs onReady on the main thread once the shared client is connected. If the client is
     * already ready, the callback is posted at once. Otherwise the callback joins
     * pendingReadyCallbacks and only the first caller starts a setup; later callers return early
     * and ride on that setup's result.
     */
    fun startConnection(onReady: () -> Unit) {
        if (billingClient.isReady) {
            Timber.tag(tag).d("BillingClient already ready, skipping reconnect")
            mainHandler.post { onReady() }
            return
        }
        Timber.tag(tag).d("startConnection called")

        // The isConnecting check and the queueing happen under one lock, so two threads cannot
        // both start a connection. The non-local return inside the block exits startConnection
        // itself when a setup is already in flight.
        val shouldStart = synchronized(connectionLock) {
            pendingReadyCallbacks.add(onReady)
            if (isConnecting) {
                return
            }
            isConnecting = true
            true
        }

        if (shouldStart) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    Timber.tag(tag).d("onBillingSetupFinished code=${result.responseCode}, msg=${result.debugMessage}")
                    // Takes and clears the queue under the lock before dispatch. Callbacks added
                    // after this point start a new setup instead of being lost, and no callback in
                    // this snapshot runs twice.
                    val callbacks: List<(() -> Unit)> = synchronized(connectionLock) {
                        isConnecting = false
                        val snapshot = pendingReadyCallbacks.toList()
                        pendingReadyCallbacks.clear()
                        snapshot
                    }

                    // Example: three queued callbacks and an OK code post one Runnable that runs
                    // all three in order. On any other code the callbacks are not run; the active
                    // purchase listener instead receives one billing-not-ready error per queued
                    // callback, or nothing if no listener is registered.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        Timber.tag(tag).d("BillingClient is ready, executing ${callbacks.size} onReady callback(s)")
                        mainHandler.post {
                            callbacks.forEach { it.invoke() }
                        }
                    } else {
                        mainHandler.post {
                            callbacks.forEach {
                                activePurchaseListener?.onPurchaseError(
                                    appContext.getString(R.string.billing_not_ready, result.debugMessage)
                                )
                            }
                        }
                    }
                }

                // Resets only the connecting flag, so the next startConnection begins a fresh
                // setup. Callbacks still queued stay in the list until a later setup finishes, and
                // the active listener is told of the disconnect on the main thread.
                override fun onBillingServiceDisconnected() {
                    Timber.tag(tag).w("onBillingServiceDisconnected")
                    synchronized(connectionLock) {
                        isConnecting = false
                    }
                    mainHandler.post {
                        activePurchaseListener?.onPurchaseError(
                            appContext.getString(R.string.billing_disconnected)
                        )
                    }
                }
            })
        }
    }

    /**
     * Lists owned subscriptions in the PURCHASED state. It does not connect: the client must
     * already be ready, otherwise the callback gets an empty list that looks the same as having no
     * subscriptions.
     */
    fun queryPurchases(callback: QueryPurchasesCallback) {
        if (!billingClient.isReady) {
            Timber.tag(tag).w("BillingClient not ready, cannot query purchases")
            mainHandler.post { callback.onResult(emptyList()) }
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient.queryPurchasesAsync(params) { result, purchases ->
            val activePurchases = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            } else {
                Timber.tag(tag).w("Failed to query purchases: ${result.debugMessage}")
                emptyList()
            }
            Timber.tag(tag).d("Found ${activePurchases.size} active subscriptions")
            mainHandler.post { callback.onResult(activePurchases) }
        }
    }

    /**
     * In-app counterpart of queryPurchases, with the same readiness precondition and PURCHASED
     * filter. launchInAppPurchase relies on it to find unconsumed copies of a product.
     */
    fun queryInAppPurchases(callback: QueryPurchasesCallback) {
        if (!billingClient.isReady) {
            Timber.tag(tag).w("BillingClient not ready, cannot query in-app purchases")
            mainHandler.post { callback.onResult(emptyList()) }
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(params) { result, purchases ->
            val activePurchases = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            } else {
                Timber.tag(tag).w("Failed to query in-app purchases: ${result.debugMessage}")
                emptyList()
            }
            mainHandler.post { callback.onResult(activePurchases) }
        }
    }

    /**
     * Consumes a one-time purchase by its token. Both outcomes reach the callback on the main
     * thread, which lets callers update shared counters without locking.
     */
    fun consumePurchase(purchaseToken: String, callback: ConsumeCallback) {
        if (!billingClient.isReady) {
            Timber.tag(tag).w("BillingClient not ready, cannot consume purchase")
            mainHandler.post { callback.onError("BillingClient not ready, cannot consume purchase") }
            return
        }

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // Only the first 20 characters of the token are written to the log.
        Timber.tag(tag).d("Consuming purchase with token: ${purchaseToken.take(20)}...")
        billingClient.consumeAsync(consumeParams) { result, _ ->
            mainHandler.post {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.tag(tag).d("✅ Purchase consumed successfully")
                    callback.onSuccess()
                } else {
                    val errorMsg = "Failed to consume purchase: ${result.debugMessage}"
                    Timber.tag(tag).e(errorMsg)
                    callback.onError(errorMsg)
                }
            }
        }
    }

    /**
     * Public subscription entry point. It passes the Play product id, base plan and optional
     * upgrade data to launchPurchaseInternal with the subscription kind for analytics. A non-null
     * oldPurchaseToken turns the flow into a subscription replacement; oldProductId is only
     * logged.
     */
    fun launchPurchase(
        activity: Activity,
        playProductId: String,
        basePlanId: String,
        oldPurchaseToken: String? = null,
        oldProductId: String? = null,
        replacementMode: Int? = null,
        billingPage: String = "PlanViewController",
    ) {
        launchPurchaseInternal(
            activity = activity,
            productId = playProductId,
            productType = BillingClient.ProductType.SUBS,
            basePlanId = basePlanId,
            oldPurchaseToken = oldPurchaseToken,
            oldProductId = oldProductId,
            replacementMode = replacementMode,
            billingPage = billingPage,
            billingKind = "subscription"
        )
    }

    /**
     * Buys a one-time hour pack. It first lists owned in-app purchases and consumes every copy of
     * the same product. Only then does it launch the flow, whether or not each consume succeeded.
     */
    fun launchInAppPurchase(
        activity: Activity,
        productId: String,
        billingPage: String = "AddMinutesSheet",
    ) {
        Timber.tag(tag).d("🔍 [小时包购买] 开始查询已购买的订单，productId=$productId")
        queryInAppPurchases(object : QueryPurchasesCallback {
            override fun onResult(purchases: List<Purchase>) {
                // Matching uses the trimmed id, and launchPurchaseInternal trims the id again on
                // its own.
                val matchedPurchases = purchases.filter { purchase ->
                    purchase.products.contains(productId.trim())
                }
                if (matchedPurchases.isEmpty()) {
                    Timber.tag(tag).d("✅ [小时包购买] 没有已购买的订单，直接开始购买流程")
                    launchPurchaseInternal(
                        activity = activity,
                        productId = productId,
                        productType = BillingClient.ProductType.INAPP,
                        billingPage = billingPage,
                        billingKind = "hour_pack"
                    )
                    return
                }
                Timber.tag(tag).w("⚠️ [小时包购买] 发现 ${matchedPurchases.size} 个已购买订单，开始消耗...")
                // These counters change only inside main-thread callbacks, because
                // queryInAppPurchases and consumePurchase both post there, so they need no
                // synchronization.
                var consumedCount = 0
                var errorCount = 0
                val totalCount = matchedPurchases.size

                // Launches exactly once, when the last outstanding consume reports. Example: with
                // two matches, the first consumes and the second fails, so 1 + 1 equals totalCount
                // 2 and the launch follows the second report.
                fun checkAndContinue() {
                    if (consumedCount + errorCount == totalCount) {
                        launchPurchaseInternal(
                            activity = activity,
                            productId = productId,
                            productType = BillingClient.ProductType.INAPP,
                            billingPage = billingPage,
                            billingKind = "hour_pack"
                        )
                    }
                }

                matchedPurchases.forEach { purchase ->
                    val purchaseToken = purchase.purchaseToken
                    // A blank token counts as an error straight away so the total can still be
                    // reached. If every token is blank, the launch happens inside this loop.
                    if (purchaseToken.isNotBlank()) {
                        consumePurchase(
                            purchaseToken,
                            object : ConsumeCallback {
                                override fun onSuccess() {
                                    consumedCount++
                                    checkAndContinue()
                                }
                                override fun onError(error: String) {
                                    errorCount++
                                    checkAndContinue()
                                }
                            }
                        )
                    } else {
                        errorCount++
                        checkAndContinue()
                    }
                }
            }
        })
    }

    /**
     * Connects if needed, lists owned subscriptions and reports success if any is in the PURCHASED
     * state. It logs restore start, fail or success events for the given page, and onComplete
     * always runs on the main thread, with a message only on failure.
     */
    fun restoreSubscriptions(
        page: String = "PlanViewController",
        onComplete: (Boolean, String?) -> Unit,
    ) {
        ModuleAnalytics.logBilling(appContext, "restore_start", page, ext = mapOf("kind" to "subscription"))
        startConnection {
            if (!billingClient.isReady) {
                ModuleAnalytics.logBilling(
                    appContext,
                    "restore_fail",
                    page,
                    result = 0,
                    ext = mapOf("kind" to "subscription", "reason" to "billing_not_ready")
                )
                mainHandler.post { onComplete(false, "Billing not ready") }
                return@startConnection
            }

            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            billingClient.queryPurchasesAsync(params) { result, purchases ->
                val active = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                } else {
                    emptyList()
                }
                mainHandler.post {
                    if (active.isEmpty()) {
                        // A failed query and an OK query with no active purchase both end up here.
                        // The Play debug message is used as the reason when it is not blank,
                        // otherwise a fixed fallback is used.
                        val reason = result.debugMessage.ifBlank { "no_active_purchase" }
                        ModuleAnalytics.logBilling(
                            appContext,
                            "restore_fail",
                            page,
                            result = 0,
                            ext = mapOf("kind" to "subscription", "reason" to reason)
                        )
                        onComplete(false, result.debugMessage.ifBlank { "No active subscription" })
                        return@post
                    }
                    // Only the first product of the first active purchase is reported, and the
                    // product_id key is omitted when that id is blank.
                    val productId = active.first().products.firstOrNull().orEmpty()
                    ModuleAnalytics.logBilling(
                        appContext,
                        "restore_success",
                        page,
                        ext = buildMap {
                            put("kind", "subscription")
                            if (productId.isNotBlank()) put("product_id", productId)
                        }
                    )
                    onComplete(true, null)
                }
            }
        }
    }

    /**
     * Shared launch path. It checks the id, the client's readiness and the Activity, records the
     * pending analytics context and a purchase_start event, and checks subscription support. It
     * then hands ProductDetails to handleProductDetailsResponse, either from the caches or from a
     * live query guarded by a timeout.
     */
    private fun launchPurchaseInternal(
        activity: Activity,
        productId: String,
        productType: String,
        basePlanId: String? = null,
        oldPurchaseToken: String? = null,
        oldProductId: String? = null,
        replacementMode: Int? = null,
        billingPage: String = "PlanViewController",
        billingKind: String = "subscription",
    ) {
        // Trimming here means every later lookup, log and analytics event uses the same id; an id
        // made only of spaces fails like an empty one.
        val trimmedProductId = productId.trim()
        if (trimmedProductId.isBlank()) {
            notifyPurchaseError(appContext.getString(R.string.billing_product_id_empty))
            return
        }
        // No connection is attempted here; a client that is not ready fails at once with an error.
        if (!billingClient.isReady) {
            notifyPurchaseError(appContext.getString(R.string.billing_client_not_ready))
            return
        }
        if (activity.isFinishing || activity.isDestroyed) {
            notifyPurchaseError(appContext.getString(R.string.billing_activity_unavailable))
            return
        }

        Timber.tag(tag).d(
            "launchPurchaseInternal, productId=$trimmedProductId, basePlanId=$basePlanId, productType=$productType"
        )
        BillingDiagnostics.logEnvironment(activity)
        // Set here so every later outcome, including the asynchronous result in
        // GlobalPurchasesListener, can read the page and kind. It stays until a result consumes it
        // or the next launch replaces it.
        PendingPurchaseAnalytics.set(trimmedProductId, billingKind, billingPage)
        ModuleAnalytics.logBilling(
            appContext,
            "purchase_start",
            billingPage,
            ext = mapOf("product_id" to trimmedProductId, "kind" to billingKind)
        )

        // Subscription support is checked only for subscription launches; one-time products skip
        // this step.
        if (productType == BillingClient.ProductType.SUBS) {
            val featureResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            if (featureResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val message = BillingDiagnostics.buildBillingUnavailableMessage(activity, featureResult)
                Timber.tag(tag).e(message)
                notifyPurchaseError(message)
                return
            }
        }

        // The caches hold details only after a localized-price query that parsed prices; any other
        // product type gets no cached entry.
        val cachedDetails: ProductDetails? = when (productType) {
            BillingClient.ProductType.SUBS -> PlaySubscriptionDetailsCache.getProductDetails(trimmedProductId)
            BillingClient.ProductType.INAPP -> PlayInAppDetailsCache.getProductDetails(trimmedProductId)
            else -> null
        }
        if (cachedDetails != null) {
            Timber.tag(tag).d("launchPurchaseInternal using fresh-cached ProductDetails for $trimmedProductId")
            // A synthetic OK result lets the cached path reuse the same response handling as a
            // live query, with no network round trip.
            handleProductDetailsResponse(
                activity = activity,
                trimmedProductId = trimmedProductId,
                basePlanId = basePlanId,
                productType = productType,
                oldPurchaseToken = oldPurchaseToken,
                oldProductId = oldProductId,
                replacementMode = replacementMode,
                result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                productDetailsList = listOf(cachedDetails)
            )
            return
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(trimmedProductId)
                        .setProductType(productType)
                        .build()
                )
            )
            .build()

        Timber.tag(tag).d("queryProductDetailsAsync start: ID='$trimmedProductId', type=$productType")
        // Timeout guard: if Play has not answered after PRODUCT_QUERY_TIMEOUT_MS (20,000 ms), the
        // user gets a timeout error. When the answer comes first, the flag is set and the pending
        // Runnable is removed.
        var responded = false
        val timeoutRunnable = Runnable {
            if (!responded) {
                Timber.tag(tag).e("queryProductDetailsAsync timeout for productId=$trimmedProductId")
                notifyPurchaseError(appContext.getString(R.string.billing_query_timeout, trimmedProductId))
            }
        }
        mainHandler.postDelayed(timeoutRunnable, PRODUCT_QUERY_TIMEOUT_MS)

        billingClient.queryProductDetailsAsync(params) { result, queryProductDetailsResult ->
            responded = true
            mainHandler.removeCallbacks(timeoutRunnable)
            val productDetailsList = queryProductDetailsResult.productDetailsList
            val unfetched = queryProductDetailsResult.unfetchedProductList
            // Products that Play could not fetch are only logged with their status codes;
            // handleProductDetailsResponse decides on the returned list alone.
            if (unfetched.isNotEmpty()) {
                Timber.tag(tag).w("unfetched products: ${unfetched.map { "${it.productId}(${it.statusCode})" }}")
            }
            mainHandler.post {
                // Exceptions thrown while building or launching the flow are caught here and
                // turned into a purchase error, so they do not escape the main-thread Runnable.
                try {
                    handleProductDetailsResponse(
                        activity = activity,
                        trimmedProductId = trimmedProductId,
                        basePlanId = basePlanId,
                        productType = productType,
                        oldPurchaseToken = oldPurchaseToken,
                        oldProductId = oldProductId,
                        replacementMode = replacementMode,
                        result = result,
                        productDetailsList = productDetailsList
                    )
                } catch (e: Exception) {
                    Timber.tag(tag).e(e, "handleProductDetailsResponse crashed: ${e.message}")
                    notifyPurchaseError(
                        appContext.getString(R.string.billing_query_exception, e.message ?: "")
                    )
                }
            }
        }
    }

    /**
     * Turns a ProductDetails response into a billing flow. Non-OK codes map to specific errors or
     * to a reconnect and retry. An OK response picks the product, chooses an offer token by
     * product type, adds replacement data when an old token is given, and launches the Play sheet.
     */
    private fun handleProductDetailsResponse(
        activity: Activity,
        trimmedProductId: String,
        basePlanId: String?,
        productType: String,
        oldPurchaseToken: String?,
        oldProductId: String?,
        replacementMode: Int?,
        result: BillingResult,
        productDetailsList: List<ProductDetails>?,
    ) {
        val detailsList = productDetailsList.orEmpty()
        Timber.tag(tag).d(
            "queryProductDetailsAsync result: productId='$trimmedProductId', code=${result.responseCode}, msg='${result.debugMessage}', listSize=${detailsList.size}"
        )

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // The label is used only in the generic error message below.
            val productTypeLabel = if (productType == BillingClient.ProductType.SUBS) {
                appContext.getString(R.string.billing_product_type_subscription)
            } else {
                appContext.getString(R.string.billing_product_type_inapp)
            }
            when (result.responseCode) {
                // A disconnected service triggers a reconnect and a fresh launch attempt, which
                // repeats the checks and analytics steps from the start.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    reconnectAndRetryPurchase(
                        activity,
                        trimmedProductId,
                        productType,
                        basePlanId,
                        oldPurchaseToken,
                        oldProductId,
                        replacementMode
                    )
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    val message = BillingDiagnostics.buildBillingUnavailableMessage(activity, result)
                    Timber.tag(tag).e(message)
                    notifyPurchaseError(message)
                }
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    val message = appContext.getString(R.string.billing_item_unavailable, trimmedProductId)
                    Timber.tag(tag).e(message)
                    notifyPurchaseError(message)
                }
                else -> {
                    val message = appContext.getString(
                        R.string.billing_query_product_failed,
                        result.responseCode,
                        result.debugMessage,
                        trimmedProductId,
                        productTypeLabel
                    )
                    Timber.tag(tag).e(message)
                    notifyPurchaseError(message)
                }
            }
            return
        }

        if (detailsList.isEmpty()) {
            val message = appContext.getString(R.string.billing_product_not_found, trimmedProductId)
            Timber.tag(tag).e(message)
            notifyPurchaseError(message)
            return
        }
        // Prefers the entry whose trimmed id equals the requested id; if none matches, the first
        // returned entry is used.
        val productDetails = detailsList.firstOrNull { it.productId.trim() == trimmedProductId }
            ?: detailsList.first()

        val productDetailsParams = if (productType == BillingClient.ProductType.SUBS) {
            val offers = productDetails.subscriptionOfferDetails
            if (offers.isNullOrEmpty()) {
                notifyPurchaseError(
                    appContext.getString(R.string.billing_no_offer_configured, trimmedProductId)
                )
                return
            }
            // A null or blank base plan id becomes empty, and then null for the resolver, so no
            // cached localized price is looked up for it.
            val normalizedBasePlanId = basePlanId?.trim().orEmpty()
            val playLocalized = if (normalizedBasePlanId.isNotEmpty()) {
                PlaySubscriptionDetailsCache.getLocalizedPrice(trimmedProductId, normalizedBasePlanId)
            } else {
                null
            }
            // The offer token carried by the cached localized price is passed as a preference. A
            // null result means no offer fits the requested base plan.
            val targetOffer = resolveSubscriptionOfferForPurchase(
                productDetails = productDetails,
                basePlanId = normalizedBasePlanId.ifEmpty { null },
                preferredOfferToken = playLocalized?.offerToken
            )
            if (targetOffer == null) {
                // Lists the base plan ids Play offered, joined with commas, so the error shows
                // what exists next to what was asked for.
                val available = offers.joinToString(", ") { it.basePlanId }
                val message = appContext.getString(
                    R.string.billing_base_plan_not_found,
                    normalizedBasePlanId,
                    trimmedProductId,
                    available
                )
                Timber.tag(tag).e(message)
                notifyPurchaseError(message)
                return
            }
            // An offer that exists but has a blank token is treated the same as having no offer at
            // all.
            val offerToken = targetOffer.offerToken.trim()
            if (offerToken.isEmpty()) {
                notifyPurchaseError(
                    appContext.getString(R.string.billing_no_offer_configured, trimmedProductId)
                )
                return
            }
            Timber.tag(tag).d(
                "Using offerToken for $trimmedProductId basePlanId=${targetOffer.basePlanId} price=${selectRecurringPricingPhase(targetOffer)?.formattedPrice} token=${offerToken.take(24)}..."
            )
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        } else {
            // One-time products launch even without a matched offer. The token is set only when
            // matchOneTimeOffer returns an offer with a non-blank token, and the token cached with
            // the localized price is passed to it as the preferred one.
            val playOneTime = PlayInAppDetailsCache.getLocalizedPrice(trimmedProductId)
            val oneTimeOffer = matchOneTimeOffer(productDetails, playOneTime?.offerToken)
            val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
            val offerToken = oneTimeOffer?.offerToken?.trim().orEmpty()
            if (offerToken.isNotEmpty()) {
                builder.setOfferToken(offerToken)
            }
            Timber.tag(tag).d(
                "Using in-app offer for $trimmedProductId price=${oneTimeOffer?.formattedPrice} token=${offerToken.take(24)}..."
            )
            builder.build()
        }

        val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))

        // Replacement applies only to subscriptions that have an old token. Example: with
        // oldPurchaseToken set and replacementMode null, WITH_TIME_PRORATION is used; a null token
        // means a plain new purchase even if a mode was passed.
        if (productType == BillingClient.ProductType.SUBS &&
            oldPurchaseToken != null
        ) {
            val replacement = replacementMode ?: BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
            Timber.tag(tag).d(
                "SubscriptionUpdate oldPurchaseToken=${oldPurchaseToken.take(12)}... oldProductId=$oldProductId newProductId=$trimmedProductId replacementMode=$replacement"
            )
            val subUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(replacement)
                .build()
            billingFlowParamsBuilder.setSubscriptionUpdateParams(subUpdateParams)
        }

        // Checked again because the Activity may have finished while the product details were
        // being fetched.
        if (activity.isFinishing || activity.isDestroyed) {
            notifyPurchaseError(appContext.getString(R.string.billing_activity_unavailable))
            return
        }

        val launchResult = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())
        Timber.tag(tag).d(
            "launchBillingFlow productId=$trimmedProductId code=${launchResult.responseCode} msg=${launchResult.debugMessage}"
        )
        // The launch result only reports whether the sheet opened. Success waits for
        // onPurchasesUpdated; a cancel here or a failed launch consumes the pending analytics
        // context, so the event is logged once.
        when (launchResult.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val ctx = PendingPurchaseAnalytics.consume()
                if (ctx != null) {
                    ModuleAnalytics.logBilling(
                        appContext,
                        "purchase_cancel",
                        ctx.page,
                        ext = mapOf("product_id" to ctx.productId, "kind" to ctx.kind)
                    )
                }
            }
            BillingClient.BillingResponseCode.OK -> {
                // 购买结果由 GlobalPurchasesListener 的 onPurchasesUpdated 处理。
            }
            else -> {
                val formattedError = formatBillingError(
                    R.string.billing_cannot_open_purchase_page,
                    launchResult
                )
                val ctx = PendingPurchaseAnalytics.consume()
                if (ctx != null) {
                    ModuleAnalytics.logBilling(
                        appContext,
                        "purchase_fail",
                        ctx.page,
                        result = 0,
                        ext = mapOf(
                            "product_id" to ctx.productId,
                            "kind" to ctx.kind,
                            "reason" to formattedError
                        )
                    )
                }
                notifyPurchaseError(formattedError)
            }
        }
    }

    /**
     * Waits for a connection and re-enters launchPurchaseInternal with the same product arguments.
     * billingPage and billingKind are not passed, so the retry records its analytics with
     * launchPurchaseInternal's default values.
     */
    private fun reconnectAndRetryPurchase(
        activity: Activity,
        productId: String,
        productType: String,
        basePlanId: String?,
        oldPurchaseToken: String?,
        oldProductId: String?,
        replacementMode: Int?,
    ) {
        Timber.tag(tag).w("Billing disconnected during product query, reconnecting...")
        startConnection {
            launchPurchaseInternal(
                activity = activity,
                productId = productId,
                productType = productType,
                basePlanId = basePlanId,
                oldPurchaseToken = oldPurchaseToken,
                oldProductId = oldProductId,
                replacementMode = replacementMode
            )
        }
    }

    /**
     * Delivers errors on the main thread to the process-wide active listener if one is registered,
     * otherwise to this instance's own listener.
     */
    private fun notifyPurchaseError(message: String) {
        mainHandler.post {
            activePurchaseListener?.onPurchaseError(message)
                ?: listener.onPurchaseError(message)
        }
    }

    /**
     * Resolves the prefix resource and delegates to the companion formatter, which appends a
     * detail chosen by the response code.
     */
    private fun formatBillingError(prefixResId: Int, result: BillingResult): String {
        return formatBillingError(
            context = appContext,
            prefix = appContext.getString(prefixResId),
            result = result
        )
    }

    /**
     * Registration happens before the client is obtained. Every instance, including price-query
     * ones, shares the single client created by the first construction.
     */
    init {
        if (registerAsPurchaseListener) {
            activePurchaseListener = listener
        }
        billingClient = obtainBillingClient(appContext)
    }

    /**
     * Process-wide state shared by every BillingManager: the client, its connection bookkeeping,
     * the main Handler and the current purchase listener. Price-query instances leave the listener
     * unchanged, while each registering instance replaces it.
     */
    companion object {
        /**
         * Upper bound on waiting for a live ProductDetails reply before launchPurchaseInternal
         * reports a timeout.
         */
        private const val PRODUCT_QUERY_TIMEOUT_MS = 20_000L

        @Volatile
        private var activePurchaseListener: BillingListener? = null
        /**
         * Set by the first obtainBillingClient call, then reused by client recreation and by the
         * global listener for strings and analytics.
         */
        private lateinit var appContextHolder: Context
        private lateinit var billingClient: BillingClient
        /**
         * Callbacks to listeners and callers are posted through this Handler, so they run on the
         * main thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * True from the moment a setup starts until it finishes, disconnects or the client is
         * recreated; startConnection guards it with connectionLock.
         */
        private var isConnecting = false
        private val connectionLock = Any()
        /**
         * Ready callbacks waiting for the current setup. They are drained when the setup finishes
         * and cleared, without running, when the client is recreated.
         */
        private val pendingReadyCallbacks = mutableListOf<() -> Unit>()

        /**
         * Ignores both callbacks; used by instances that only fetch prices.
         */
        private val noOpPurchaseListener = object : BillingListener {
            override fun onPurchased(purchase: Purchase) = Unit

            override fun onPurchaseError(error: String) = Unit
        }

        /**
         * 仅用于从 Play 拉取国家/币种价格与展示文案，不注册为购买回调守护者。
         */
        fun forPriceQuery(context: Context): BillingManager {
            return BillingManager(
                context = context,
                listener = noOpPurchaseListener,
                registerAsPurchaseListener = false
            )
        }

        /**
         * Ends the current connection and replaces the shared client with a new one. It resets
         * connection state and empties both ProductDetails caches so later queries and launches
         * fetch fresh data. It does nothing before any instance has been constructed, and it logs
         * and swallows errors from endConnection.
         */
        fun recreateBillingClientForFreshPrices() {
            // Locks the companion object, the same monitor obtainBillingClient uses, so recreation
            // cannot interleave with first-time creation.
            synchronized(this) {
                if (!::appContextHolder.isInitialized) return
                if (::billingClient.isInitialized) {
                    try {
                        billingClient.endConnection()
                    } catch (e: Exception) {
                        Timber.tag("BillingManager").w("endConnection before recreate: ${e.message}")
                    }
                }
                isConnecting = false
                // Queued ready callbacks belong to the old client's setup and are dropped here
                // without being invoked.
                pendingReadyCallbacks.clear()
                billingClient = newBillingClient(appContextHolder)
                PlaySubscriptionDetailsCache.clear()
                PlayInAppDetailsCache.clear()
                Timber.tag("BillingManager").d("BillingClient recreated for fresh ProductDetails")
            }
        }

        /**
         * Each client enables pending one-time purchases and automatic service reconnection, and
         * sends purchase updates to GlobalPurchasesListener, so results reach whichever listener
         * is active at that moment.
         */
        private fun newBillingClient(context: Context): BillingClient {
            return BillingClient.newBuilder(context)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .enableAutoServiceReconnection()
                .setListener(GlobalPurchasesListener)
                .build()
        }

        /**
         * Picks a detail by response code: fixed messages for billing unavailable, item
         * unavailable and already owned; otherwise the debug message if it is not blank, else a
         * message carrying the numeric code. The prefix and detail are combined through one format
         * resource.
         */
        private fun formatBillingError(context: Context, prefix: String, result: BillingResult): String {
            val detail = when (result.responseCode) {
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                    context.getString(R.string.billing_unavailable_device)
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                    context.getString(R.string.billing_selected_unavailable)
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                    context.getString(R.string.billing_already_owned)
                else -> result.debugMessage?.takeIf { it.isNotBlank() }
                    ?: context.getString(R.string.billing_error_code, result.responseCode)
            }
            return context.getString(R.string.billing_error_with_detail, prefix, detail)
        }

        /**
         * Creates the client only on the first call and captures the application context. Later
         * calls, from any instance, return the existing client, which may be one made by
         * recreateBillingClientForFreshPrices.
         */
        private fun obtainBillingClient(context: Context): BillingClient {
            synchronized(this) {
                if (!::billingClient.isInitialized) {
                    appContextHolder = context.applicationContext
                    billingClient = newBillingClient(appContextHolder)
                }
                return billingClient
            }
        }

        /**
         * Holds at most one pending purchase context. A new launch overwrites any earlier one, and
         * consume reads and clears it, so each outcome is logged at most once.
         */
        private object PendingPurchaseAnalytics {
            @Volatile
            private var pending: PurchaseAnalyticsContext? = null

            fun set(productId: String, kind: String, page: String) {
                pending = PurchaseAnalyticsContext(productId, kind, page)
            }

            fun consume(): PurchaseAnalyticsContext? {
                val value = pending
                pending = null
                return value
            }

            /**
             * Reads without clearing; used as a fallback source for the product id before consume
             * is called.
             */
            fun peek(): PurchaseAnalyticsContext? = pending
        }

        /**
         * Receives every purchase update from the shared client and moves to the main thread.
         * Updates are dropped when no listener is registered.
         */
        private object GlobalPurchasesListener : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
                Timber.tag("BillingManager").d(
                    "onPurchasesUpdated code=${result.responseCode}, msg=${result.debugMessage}, hasPurchases=${purchases != null}"
                )
                mainHandler.post {
                    val currentListener = activePurchaseListener ?: return@post
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        // Only the first purchase in the update is reported to the listener.
                        val purchase = purchases.firstOrNull()
                        if (purchase != null) {
                            Timber.tag("BillingManager").d("purchase products=${purchase.products}, token=${purchase.purchaseToken.take(12)}...")
                            // Prefers the product id from the purchase itself; when it has none,
                            // the pending context's id is used, or else an empty string.
                            val productId = purchase.products.firstOrNull()
                                ?: PendingPurchaseAnalytics.peek()?.productId.orEmpty()
                            // Without a pending context, analytics fall back to the subscription
                            // kind and the PlanViewController page.
                            val ctx = PendingPurchaseAnalytics.consume()
                                ?: PurchaseAnalyticsContext(productId, "subscription", "PlanViewController")
                            ModuleAnalytics.logBilling(
                                appContextHolder,
                                "purchase_success",
                                ctx.page,
                                ext = buildMap {
                                    // If the derived id is blank, the context's id is logged
                                    // instead.
                                    put("product_id", productId.ifBlank { ctx.productId })
                                    put("kind", ctx.kind)
                                }
                            )
                            currentListener.onPurchased(purchase)
                        } else {
                            // An OK update that carries no purchase is reported as an error.
                            val error = appContextHolder.getString(R.string.billing_purchase_result_empty)
                            PendingPurchaseAnalytics.consume()?.let { ctx ->
                                ModuleAnalytics.logBilling(
                                    appContextHolder,
                                    "purchase_fail",
                                    ctx.page,
                                    result = 0,
                                    ext = mapOf(
                                        "product_id" to ctx.productId,
                                        "kind" to ctx.kind,
                                        "reason" to error
                                    )
                                )
                            }
                            currentListener.onPurchaseError(error)
                        }
                    } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        PendingPurchaseAnalytics.consume()?.let { ctx ->
                            ModuleAnalytics.logBilling(
                                appContextHolder,
                                "purchase_cancel",
                                ctx.page,
                                ext = mapOf("product_id" to ctx.productId, "kind" to ctx.kind)
                            )
                        }
                        // Cancellation is passed to the listener as onPurchaseError with an empty
                        // string.
                        currentListener.onPurchaseError("")
                    } else {
                        Timber.tag("BillingManager").w("onPurchasesUpdated failed code=${result.responseCode} msg=${result.debugMessage}")
                        // Any other code is formatted with the purchase-failed prefix and a
                        // code-specific detail before it is logged and passed on.
                        val error = formatBillingError(
                            context = appContextHolder,
                            prefix = appContextHolder.getString(R.string.billing_purchase_failed),
                            result = result
                        )
                        PendingPurchaseAnalytics.consume()?.let { ctx ->
                            ModuleAnalytics.logBilling(
                                appContextHolder,
                                "purchase_fail",
                                ctx.page,
                                result = 0,
                                ext = mapOf(
                                    "product_id" to ctx.productId,
                                    "kind" to ctx.kind,
                                    "reason" to error
                                )
                            )
                        }
                        currentListener.onPurchaseError(error)
                    }
                }
            }
        }
    }
}
