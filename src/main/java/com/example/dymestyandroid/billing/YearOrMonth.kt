/*
 * Billing period of a subscription SKU, selecting its replacement mode.
 */
package com.example.dymestyandroid.billing

enum class YearOrMonth {
    Month,
    Year
}
