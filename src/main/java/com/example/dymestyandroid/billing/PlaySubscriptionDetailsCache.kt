/*
 * Keeps the latest Google Play product details and a map of localized prices in process-wide
 * memory. update replaces both together and clear empties them. Readers look up details by trimmed
 * product id, or prices by the key that playPriceKey builds from the product and base plan ids.
 */
package com.example.dymestyandroid.billing

import com.android.billingclient.api.ProductDetails
import timber.log.Timber

/** Cached Google Play subscription details and localized prices. */
object PlaySubscriptionDetailsCache {
    private const val TAG = "PlayDetailsCache"

    /**
     * Volatile so that readers on other threads see new lists; the two fields are written one
     * after the other, not as a single unit.
     */
    @Volatile
    private var productDetails: List<ProductDetails> = emptyList()

    @Volatile
    private var prices: Map<String, PlayLocalizedPrice> = emptyMap()

    fun getProductDetails(productId: String): ProductDetails? {
        val id = productId.trim()
        // A blank id or an empty cache returns null without a scan; stored ids are trimmed too
        // before comparing.
        if (id.isEmpty() || productDetails.isEmpty()) return null
        return productDetails.firstOrNull { it.productId.trim() == id }
    }

    fun getLocalizedPrice(playProductId: String, basePlanId: String): PlayLocalizedPrice? =
        prices[playPriceKey(playProductId, basePlanId)]

    fun update(details: List<ProductDetails>, parsedPrices: Map<String, PlayLocalizedPrice>) {
        productDetails = details
        prices = parsedPrices
        Timber.tag(TAG).d("cache updated details=${details.size} prices=${parsedPrices.size}")
    }

    fun clear() {
        productDetails = emptyList()
        prices = emptyMap()
        Timber.tag(TAG).d("cache cleared")
    }
}
