/*
 * Keeps the latest Play product details and parsed localized prices in memory. update replaces
 * both wholesale and clear empties them. The fields are volatile, so readers on other threads see
 * the newest list and map.
 */
package com.example.dymestyandroid.billing

import com.android.billingclient.api.ProductDetails
import timber.log.Timber

object PlayInAppDetailsCache {

    private const val TAG = "PlayInAppCache"

    @Volatile
    private var productDetails: List<ProductDetails> = emptyList()

    @Volatile
    private var prices: Map<String, PlayInAppLocalizedPrice> = emptyMap()

    /**
     * Trims both the argument and each stored productId before comparing. A blank id returns null
     * without searching.
     */
    fun getProductDetails(productId: String): ProductDetails? {
        val normalized = productId.trim()
        if (normalized.isEmpty()) return null
        return productDetails.firstOrNull { it.productId.trim() == normalized }
    }

    /**
     * Only the argument is trimmed, so the keys in the map passed to update must already be
     * trimmed to match.
     */
    fun getLocalizedPrice(productId: String): PlayInAppLocalizedPrice? =
        prices[productId.trim()]

    fun update(
        details: List<ProductDetails>,
        parsedPrices: Map<String, PlayInAppLocalizedPrice>,
    ) {
        productDetails = details
        prices = parsedPrices
        Timber.tag(TAG).d(
            "cache updated details=${details.size} prices=${parsedPrices.size}",
        )
    }

    fun clear() {
        productDetails = emptyList()
        prices = emptyMap()
        Timber.tag(TAG).d("cache cleared")
    }
}
