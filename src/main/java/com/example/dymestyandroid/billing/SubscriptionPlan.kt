/*
 * Maps the two subscription tiers to their Play product ids, to base plan ids per billing period
 * and to numeric package-type codes, and builds a SubscriptionSku from a plan and a period.
 * Companion helpers check an id against the known product ids after trimming it.
 */
package com.example.dymestyandroid.billing

enum class SubscriptionPlan(
    val playProductId: String,
) {
    VIP("com.rennorio.vip"),
    PRO("com.rennorio.pro"),
    ;

    /**
     * Matching on a Pair needs an else, which returns the VIP monthly id for any pair not listed.
     */
    fun basePlanId(period: YearOrMonth): String = when (this to period) {
        VIP to YearOrMonth.Month -> "com-rennorio-vip-month"
        VIP to YearOrMonth.Year -> "com-rennorio-vip-year"
        PRO to YearOrMonth.Month -> "com-rennorio-pro-month"
        PRO to YearOrMonth.Year -> "com-rennorio-pro-year"
        else -> "com-rennorio-vip-month"
    }

    fun toSku(period: YearOrMonth): SubscriptionSku = SubscriptionSku(
        playProductId = playProductId,
        basePlanId = basePlanId(period),
        plan = this,
        period = period,
    )

    companion object {
        // Codes are not consecutive: monthly plans use 3 and 4, and yearly plans use 6 and 7.
        const val PACKAGE_TYPE_VIP_MONTHLY: Int = 3
        const val PACKAGE_TYPE_PRO_MONTHLY: Int = 4
        const val PACKAGE_TYPE_VIP_YEARLY: Int = 6
        const val PACKAGE_TYPE_PRO_YEARLY: Int = 7

        val ALL_PLAY_PRODUCT_IDS: List<String> = listOf(VIP.playProductId, PRO.playProductId)

        fun isVipProduct(productId: String): Boolean =
            productId.trim() == VIP.playProductId

        fun isProProduct(productId: String): Boolean =
            productId.trim() == PRO.playProductId

        // Only the argument is trimmed, so " com.rennorio.pro " is accepted.
        fun isValidSubscriptionProduct(productId: String): Boolean =
            ALL_PLAY_PRODUCT_IDS.any { it == productId.trim() }

        // For example, PRO with Year gives 7; any unlisted pair falls back to 3.
        fun packageType(plan: SubscriptionPlan, period: YearOrMonth): Int = when (plan to period) {
            VIP to YearOrMonth.Month -> PACKAGE_TYPE_VIP_MONTHLY
            PRO to YearOrMonth.Month -> PACKAGE_TYPE_PRO_MONTHLY
            VIP to YearOrMonth.Year -> PACKAGE_TYPE_VIP_YEARLY
            PRO to YearOrMonth.Year -> PACKAGE_TYPE_PRO_YEARLY
            else -> PACKAGE_TYPE_VIP_MONTHLY
        }
    }
}
