/*
 * Holds the display strings for one membership billing period's price.
 */
package com.example.dymestyandroid.ui

data class MembershipPeriodPrice(
    val price: String,
    val monthlyEquivalent: String? = null,
    val saveBadge: String? = null,
)
