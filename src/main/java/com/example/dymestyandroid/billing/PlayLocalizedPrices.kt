/*
 * Fetches localized Google Play Billing prices for subscriptions and one-time products, and picks
 * the offer and pricing phase each price comes from. The two suspend query functions wrap
 * BillingManager callbacks in coroutines with a 15-second timeout; on timeout they clear the
 * matching cache and return an empty map. The parse functions turn ProductDetails lists into maps
 * keyed by playPriceKey for subscriptions or by trimmed product id for in-app items. Both rely on
 * the same offer matchers, which resolveSubscriptionOfferForPurchase reuses at purchase time so
 * the bought offer matches the shown price.
 */
package com.example.dymestyandroid.billing

import android.content.Context
import com.android.billingclient.api.ProductDetails
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/** Стабильный ключ по паре Play product id + base plan id. */
fun playPriceKey(playProductId: String, basePlanId: String): String =
    "${playProductId.trim()}|${basePlanId.trim()}"

/**
 * Parsing and lookups both build keys through these overloads, so they agree; for example product
 * "vip " with base plan "monthly" gives "vip|monthly".
 */
fun playPriceKey(sku: SubscriptionSku): String =
    playPriceKey(sku.playProductId, sku.basePlanId)

fun playPriceKey(plan: SubscriptionPlan, period: YearOrMonth): String =
    playPriceKey(plan.toSku(period))

/**
 * Запрашивает product details подписок из Play и кэширует по SKU; при таймауте кэш очищается.
 */
suspend fun queryAndCachePlaySubscriptionDetails(
    context: Context,
    forceFreshConnection: Boolean = false,
): Map<String, PlayLocalizedPrice> {
    val result = withTimeoutOrNull(15000L) {
        // The isActive guard skips resuming once the timeout has cancelled the continuation, or
        // when the callback fires a second time, where a second resume would throw.
        suspendCancellableCoroutine { cont ->
            BillingManager.forPriceQuery(context)
                .querySubscriptionLocalizedPrices(forceFreshConnection) { prices ->
                    if (cont.isActive) cont.resume(prices)
                }
        }
    }
    // Null comes only from the timeout, never from the billing callback itself.
    if (result == null) {
        Timber.tag("PlayLocalizedPrices").w("queryAndCachePlaySubscriptionDetails timed out")
        PlaySubscriptionDetailsCache.clear()
        return emptyMap()
    }
    return result
}

fun parsePlayLocalizedPrices(productDetailsList: List<ProductDetails>): Map<String, PlayLocalizedPrice> {
    val result = linkedMapOf<String, PlayLocalizedPrice>()
    // Only VIP and PRO are scanned, each with every YearOrMonth entry. A SKU with no product,
    // offer, token, phase or label is skipped, so the map can hold fewer entries instead of
    // failing. The linked map keeps VIP before PRO.
    for (plan in listOf(SubscriptionPlan.VIP, SubscriptionPlan.PRO)) {
        for (period in YearOrMonth.entries) {
            val sku = plan.toSku(period)
            val details = productDetailsList.firstOrNull { it.productId.trim() == sku.playProductId }
                ?: continue
            val offer = matchSubscriptionOffer(details, sku.basePlanId) ?: continue
            val offerToken = offer.offerToken.trim()
            if (offerToken.isEmpty()) continue
            val phase = selectRecurringPricingPhase(offer) ?: continue
            val label = phase.formattedPrice.trim()
            if (label.isEmpty()) continue
            result[playPriceKey(sku)] = PlayLocalizedPrice(
                playProductId = sku.playProductId,
                basePlanId = sku.basePlanId,
                offerToken = offerToken,
                formattedPrice = label,
                priceAmountMicros = phase.priceAmountMicros,
                currencyCode = phase.priceCurrencyCode.orEmpty(),
            )
        }
    }
    return result
}

/**
 * Среди офферов с [basePlanId] (если он задан): сначала оффер с бесплатной фазой (пробный период),
 * затем базовый оффер без offerId, иначе первый в списке.
 */
fun matchSubscriptionOffer(
    productDetails: ProductDetails,
    basePlanId: String?,
): ProductDetails.SubscriptionOfferDetails? {
    // A missing offer list is treated the same as an empty one.
    var offers = productDetails.subscriptionOfferDetails.orEmpty()
    if (offers.isEmpty()) return null
    val bp = basePlanId?.trim().orEmpty()
    // A null or blank base plan disables filtering, so offers from every base plan compete.
    if (bp.isNotEmpty()) {
        offers = offers.filter { it.basePlanId == bp }
    }
    if (offers.isEmpty()) return null
    // A phase costing 0 micros marks a free trial. If there is none, the base offer (no offerId)
    // wins, then list order decides.
    return offers.firstOrNull { offer ->
        offer.pricingPhases.pricingPhaseList.any { phase -> phase.priceAmountMicros == 0L }
    }
        ?: offers.firstOrNull { it.offerId.isNullOrBlank() }
        ?: offers.firstOrNull()
}

/**
 * Оффер для покупки — с тем же [preferredOfferToken], если он найден,
 * иначе [matchSubscriptionOffer] по [basePlanId] (в т.ч. free-phase для пробного периода).
 */
fun resolveSubscriptionOfferForPurchase(
    productDetails: ProductDetails,
    basePlanId: String?,
    preferredOfferToken: String? = null,
): ProductDetails.SubscriptionOfferDetails? {
    val offers = productDetails.subscriptionOfferDetails.orEmpty()
    if (offers.isEmpty()) return null
    val token = preferredOfferToken?.trim().orEmpty()
    if (token.isNotEmpty()) {
        // The return inside let exits the whole function with the exact token match.
        offers.firstOrNull { it.offerToken == token }?.let { return it }
        Timber.tag("PlayLocalizedPrices").w(
            "%s",
            "preferred offerToken not found on ${productDetails.productId}, fallback match",
        )
    }
    // If the token is absent or unmatched, the offer is picked the same way as the displayed
    // price.
    return matchSubscriptionOffer(productDetails, basePlanId)
}

fun selectRecurringPricingPhase(
    offer: ProductDetails.SubscriptionOfferDetails,
): ProductDetails.PricingPhase? {
    val phases = offer.pricingPhases.pricingPhaseList
    if (phases.isEmpty()) return null
    // Recurrence mode 1 is Play's infinitely recurring phase, the steady price after any trial or
    // intro. For phases [trial 0, intro 1.99 finite, 9.99 mode 1], 9.99 is chosen.
    return phases.lastOrNull { it.recurrenceMode == 1 }
        ?: phases.lastOrNull { it.priceAmountMicros > 0L }
        ?: phases.lastOrNull()
}

/** Сумма из micros и ISO валюта → [NumberFormat]. */
fun formatPlayCurrencyAmount(amountMicros: Long, currencyCode: String): String {
    // For example, 4_990_000 micros gives 4.99.
    val amount = amountMicros.toDouble() / 1_000_000.0
    val code = currencyCode.trim().uppercase()
    if (code.isEmpty()) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.2f", amount)
    }
    return try {
        // The device's default locale decides symbol placement and grouping. Currency.getInstance
        // throws on an unknown code, which sends it to formatCurrencyAmount.
        NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(code)
        }.format(amount)
    } catch (_: Exception) {
        formatCurrencyAmount(amount, code)
    }
}

suspend fun queryAndCachePlayInAppDetails(
    context: Context,
    productIds: List<String>,
    forceFreshConnection: Boolean = false,
): Map<String, PlayInAppLocalizedPrice> {
    // Ids are trimmed and de-duplicated. An empty result returns without contacting billing.
    val ids = productIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    if (ids.isEmpty()) return emptyMap()
    val result = withTimeoutOrNull(15000L) {
        suspendCancellableCoroutine { cont ->
            BillingManager.forPriceQuery(context)
                .queryInAppLocalizedPrices(ids, forceFreshConnection) { prices ->
                    if (cont.isActive) cont.resume(prices)
                }
        }
    }
    if (result == null) {
        Timber.tag("PlayLocalizedPrices").w("queryAndCachePlayInAppDetails timed out")
        PlayInAppDetailsCache.clear()
        return emptyMap()
    }
    return result
}

fun parsePlayInAppLocalizedPrices(
    productDetailsList: List<ProductDetails>,
    expectedProductIds: List<String>,
): Map<String, PlayInAppLocalizedPrice> {
    val result = linkedMapOf<String, PlayInAppLocalizedPrice>()
    for (rawId in expectedProductIds) {
        val id = rawId.trim()
        if (id.isEmpty()) continue
        // Products not returned by Play are left out of the map and produce no error.
        val details = productDetailsList.firstOrNull { it.productId.trim() == id } ?: continue
        val offer = matchOneTimeOffer(details) ?: continue
        val label = offer.formattedPrice.trim()
        if (label.isEmpty()) continue
        // A null offer token is stored as an empty string.
        val offerToken = offer.offerToken?.trim().orEmpty()
        result[id] = PlayInAppLocalizedPrice(
            playProductId = id,
            offerToken = offerToken,
            formattedPrice = label,
            currencyCode = offer.priceCurrencyCode.orEmpty(),
        )
    }
    return result
}

fun matchOneTimeOffer(
    productDetails: ProductDetails,
    preferredOfferToken: String? = null,
): ProductDetails.OneTimePurchaseOfferDetails? {
    val list = productDetails.oneTimePurchaseOfferDetailsList
    // The single-offer field is the fallback and can itself be null. A preferred token is only
    // matched against the list.
    if (list.isNullOrEmpty()) {
        return productDetails.oneTimePurchaseOfferDetails
    }
    val token = preferredOfferToken?.trim().orEmpty()
    if (token.isNotEmpty()) {
        list.firstOrNull { it.offerToken == token }?.let { return it }
    }
    return list.firstOrNull()
}
