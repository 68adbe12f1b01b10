package com.example.dymestyandroid.ui

/**
 * Internal, so the detail screen and its list pieces share it.
 */
internal data class SubscriptionRecord(
    val id: String,
    val packageType: Int,
    val startDate: String,
    val endDate: String,
    val minutes: Int,
    val source: String
)
