/*
 * Decides which subscription plan and billing period combinations the purchase screen may offer,
 * and formats their prices. Each combo maps to an integer package type through
 * SubscriptionPlan.packageType. A combo is shown only when the user's current package type does
 * not hide it and, if a package list is given, an entry with status 1 exists for that type. An
 * empty package list counts as every combo being available. The price helpers use a Play price
 * looked up by playPriceKey when one exists, and otherwise return the caller's fallback text.
 */
package com.example.dymestyandroid.billing

import com.example.dymestyandroid.api.UserVipPackage

/** Subscription plans in order: Pro, then Vip. */
val ALL_SUBSCRIPTION_PLANS: List<SubscriptionPlan> = listOf(SubscriptionPlan.PRO, SubscriptionPlan.VIP)

/** Package types hidden from purchase UI based on current subscription tier. */
fun hiddenSubscriptionPackageTypes(currentPackageType: Int?): Set<Int> {
    // The result depends only on the current type. For example, a user at type 6 gets {3, 6, 4},
    // so of the types handled here only 7 stays offered. Type 7 hides all four, and types 1, 2,
    // null or anything else hide nothing.
    return when (currentPackageType) {
        1, 2 -> emptySet()
        3 -> setOf(3)
        6 -> setOf(3, 6, 4)
        4 -> setOf(3, 6, 4)
        7 -> setOf(3, 6, 4, 7) // hide all monthly/yearly combos
        else -> emptySet() // null/unknown → show all
    }
}

fun isSubscriptionComboVisibleForUser(
    currentPackageType: Int?,
    plan: SubscriptionPlan,
    period: YearOrMonth,
): Boolean {
    // Visibility here ignores which packages are available; callers that need both combine it with
    // isSubscriptionComboAvailable, as the two functions below do.
    val pkg = SubscriptionPlan.packageType(plan, period)
    return pkg !in hiddenSubscriptionPackageTypes(currentPackageType)
}

fun hasAnyVisibleSubscriptionCombo(
    currentPackageType: Int?,
    vipPackages: List<UserVipPackage>,
    plans: List<SubscriptionPlan>,
): Boolean {
    // Tries every plan with both periods and returns at the first combo that is both visible and
    // available, so an empty plans list yields false.
    plans.forEach { plan ->
        YearOrMonth.entries.forEach { period ->
            if (isSubscriptionComboVisibleForUser(currentPackageType, plan, period) &&
                (vipPackages.isEmpty() || isSubscriptionComboAvailable(vipPackages, plan, period))
            ) {
                return true
            }
        }
    }
    return false
}

/** True if any enabled plan has a visible combo for this billing period. */
fun isBillingPeriodVisibleForUser(
    currentPackageType: Int?,
    vipPackages: List<UserVipPackage>,
    period: YearOrMonth,
    plans: List<SubscriptionPlan>,
): Boolean =
    plans.any { plan ->
        isSubscriptionComboVisibleForUser(currentPackageType, plan, period) &&
            (vipPackages.isEmpty() || isSubscriptionComboAvailable(vipPackages, plan, period))
    }

fun resolveSubscriptionSku(
    plan: SubscriptionPlan,
    period: YearOrMonth,
    @Suppress("UNUSED_PARAMETER")
    packages: List<UserVipPackage>,
): SubscriptionSku = plan.toSku(period)

/** Play subscription product id from the static plan mapping. */
fun resolveSubscriptionProductId(
    plan: SubscriptionPlan,
    period: YearOrMonth,
    packages: List<UserVipPackage>,
): String = resolveSubscriptionSku(plan, period, packages).playProductId

/** All active subscription product ids; falls back to all known Play product ids. */
fun allActiveSubscriptionProductIds(packages: List<UserVipPackage>): List<String> {
    // Only packages with status 1 and a non-blank trimmed product id count; ids keep list order
    // and duplicates are not removed.
    val ids = packages
        .filter { it.status == 1 }
        .map { it.productId.trim() }
        .filter { it.isNotEmpty() }
    // The fallback also applies when packages exist but none pass the filters.
    return ids.ifEmpty { SubscriptionPlan.ALL_PLAY_PRODUCT_IDS }
}

fun findSubscriptionPackage(
    packages: List<UserVipPackage>,
    plan: SubscriptionPlan,
    period: YearOrMonth,
): UserVipPackage? {
    val packageType = SubscriptionPlan.packageType(plan, period)
    // When several active packages share the type, the first in list order wins; null means there
    // is no active package for this combo.
    return packages.firstOrNull { it.status == 1 && it.packageType == packageType }
}

fun isBillingPeriodAvailable(packages: List<UserVipPackage>, period: YearOrMonth): Boolean {
    // An empty list skips the check, so every period is offered.
    if (packages.isEmpty()) return true
    // By this mapping, types 3 and 4 are monthly and 6 and 7 yearly. The plan is not considered,
    // so any active package of either type makes the period available.
    val types = when (period) {
        YearOrMonth.Month -> listOf(3, 4)
        YearOrMonth.Year -> listOf(6, 7)
    }
    return packages.any { it.status == 1 && it.packageType in types }
}

fun isSubscriptionComboAvailable(
    packages: List<UserVipPackage>,
    plan: SubscriptionPlan,
    period: YearOrMonth,
): Boolean {
    if (packages.isEmpty()) return true
    return findSubscriptionPackage(packages, plan, period) != null
}

/** Formats an amount with a currency symbol for USD/EUR/CNY, otherwise with the currency code. */
fun formatCurrencyAmount(amount: Double, currency: String?): String {
    // Only the lookup is upper-cased: 9.5 with "usd" gives "$9.50", while "gbp" prints as "9.50
    // gbp" and null as "9.50". String.format uses the default locale, so the decimal separator can
    // differ.
    return when (currency?.uppercase()) {
        "USD" -> String.format("$%.2f", amount)
        "EUR" -> String.format("€%.2f", amount)
        "CNY" -> String.format("¥%.2f", amount)
        else -> if (currency != null) {
            String.format("%.2f %s", amount, currency)
        } else {
            String.format("%.2f", amount)
        }
    }
}

/** Selected combo price + /month or /year, or [fallback] when no Play price is known. */
fun formatSelectedPlanRenewalPrice(
    plan: SubscriptionPlan,
    period: YearOrMonth,
    monthPeriodLabel: String,
    yearPeriodLabel: String,
    fallback: String,
    playPrices: Map<String, PlayLocalizedPrice> = emptyMap(),
): String {
    // A missing entry and a blank formatted price both fall through to fallback. Otherwise the
    // period label is appended after a slash, e.g. "$9.99/month" with month label "month".
    val play = playPrices[playPriceKey(plan, period)]?.formattedPrice?.takeIf { it.isNotBlank() }
    if (play != null) {
        val suffix = when (period) {
            YearOrMonth.Month -> monthPeriodLabel
            YearOrMonth.Year -> yearPeriodLabel
        }
        return "$play/$suffix"
    }
    return fallback
}

fun formatPlanOptionDisplay(
    tierShortName: String,
    plan: SubscriptionPlan,
    period: YearOrMonth,
    fallbackLabel: String,
    monthPeriodLabel: String,
    playPrices: Map<String, PlayLocalizedPrice> = emptyMap(),
): PlanOptionDisplay {
    val play = playPrices[playPriceKey(plan, period)]
    // Monthly combos show the Play price as is. Yearly ones show a per-month figure first and the
    // full yearly price as secondary text.
    if (play != null && !play.formattedPrice.isNullOrBlank()) {
        if (period == YearOrMonth.Month) {
            return PlanOptionDisplay("$tierShortName ${play.formattedPrice}")
        }
        // Integer division drops the remainder, e.g. 59_990_000 micros / 12 = 4_999_166 micros.
        val monthMicros = play.priceAmountMicros / 12
        val monthly = formatPlayCurrencyAmount(monthMicros, play.currencyCode)
        return PlanOptionDisplay(
            primary = "$monthly/$monthPeriodLabel",
            secondary = "$tierShortName ${play.formattedPrice}",
        )
    }
    return PlanOptionDisplay(fallbackLabel)
}

/**
 * These are the same yearly types that isBillingPeriodAvailable uses for YearOrMonth.Year.
 */
fun isYearlyPackageType(packageType: Int): Boolean =
    packageType == 6 ||
        packageType == 7
