/*
 * Interprets the backend membership record: it normalizes tier names, decides from an expiry in
 * milliseconds whether a membership is still active, and maps the four subscription package types
 * to Play base plan ids. effectivePackageType, effectiveTier and isSameBasePlanAsCurrent build on
 * isActive and normalizeTier.
 */
package com.example.dymestyandroid.billing

import com.example.dymestyandroid.api.UserRecordTimeData

object MembershipState {

    private const val PACKAGE_TYPE_VIP_MONTHLY = 3
    private const val PACKAGE_TYPE_PRO_MONTHLY = 4
    private const val PACKAGE_TYPE_VIP_ANNUAL = 6
    private const val PACKAGE_TYPE_PRO_ANNUAL = 7

    private val subscriptionPackageTypes = setOf(
        PACKAGE_TYPE_VIP_MONTHLY,
        PACKAGE_TYPE_PRO_MONTHLY,
        PACKAGE_TYPE_VIP_ANNUAL,
        PACKAGE_TYPE_PRO_ANNUAL,
    )

    /**
     * Matches case-insensitively, with or without the other/ prefix, so "vip" and "other/VIP" both
     * give VIP. Null or blank becomes STANDARD, and an unrecognized value such as "GOLD" is
     * returned unchanged.
     */
    fun normalizeTier(tierRaw: String?): String {
        if (tierRaw.isNullOrBlank() ||
            tierRaw.equals("STANDARD", ignoreCase = true) ||
            tierRaw.equals("other/STANDARD", ignoreCase = true)
        ) {
            return "STANDARD"
        }
        if (tierRaw.equals("VIP", ignoreCase = true) || tierRaw.equals("other/VIP", ignoreCase = true)) {
            return "VIP"
        }
        if (tierRaw.equals("PRO", ignoreCase = true) ||
            tierRaw.equals("other/PRO", ignoreCase = true) ||
            tierRaw.equals("Rennorio Member Pro", ignoreCase = true)
        ) {
            return "PRO"
        }
        return tierRaw
    }

    /**
     * activeUntil must be a decimal millisecond timestamp, and non-numeric or non-positive values
     * count as inactive. Example: "5000" is active at serverTimeMs 4000 but not at 5000, because
     * expiry must be strictly later.
     */
    fun isActive(activeUntil: String?, serverTimeMs: Long?): Boolean {
        val expireMs = activeUntil?.toLongOrNull() ?: return false
        if (expireMs <= 0L) return false
        val nowMs = serverTimeMs ?: System.currentTimeMillis()
        return expireMs > nowMs
    }

    fun isActive(data: UserRecordTimeData?, serverTimeMs: Long?): Boolean {
        if (data == null) return false
        return isActive(data.activeUntil, serverTimeMs)
    }

    fun effectivePackageType(data: UserRecordTimeData?, serverTimeMs: Long?): Int? {
        if (data == null) return null
        val packageType = data.packageType ?: return null
        val tier = normalizeTier(data.tier)
        // && binds tighter than ||, so the type is kept when it is one of the four subscription
        // types with a VIP or PRO tier, or whenever the record is active. Example: type 3 with
        // tier "other/VIP" still returns 3 after expiry.
        return if (packageType in subscriptionPackageTypes &&
            (tier == "VIP" || tier == "PRO") ||
            isActive(data, serverTimeMs)
        ) {
            packageType
        } else {
            null
        }
    }

    fun effectiveTier(data: UserRecordTimeData?, serverTimeMs: Long?): String {
        if (data == null) return "STANDARD"
        return if (isActive(data, serverTimeMs)) {
            normalizeTier(data.tier)
        } else {
            "STANDARD"
        }
    }

    fun basePlanIdForPackageType(packageType: Int?): String? =
        when (packageType) {
            PACKAGE_TYPE_VIP_MONTHLY -> SubscriptionPlan.VIP.basePlanId(YearOrMonth.Month)
            PACKAGE_TYPE_VIP_ANNUAL -> SubscriptionPlan.VIP.basePlanId(YearOrMonth.Year)
            PACKAGE_TYPE_PRO_MONTHLY -> SubscriptionPlan.PRO.basePlanId(YearOrMonth.Month)
            PACKAGE_TYPE_PRO_ANNUAL -> SubscriptionPlan.PRO.basePlanId(YearOrMonth.Year)
            else -> null
        }

    /**
     * Null or unmapped package types never match, and only the selected id is trimmed before
     * comparing.
     */
    fun isSameBasePlanAsCurrent(packageType: Int?, selectedSku: SubscriptionSku): Boolean {
        val currentBasePlan = basePlanIdForPackageType(packageType) ?: return false
        return currentBasePlan == selectedSku.basePlanId.trim()
    }
}
