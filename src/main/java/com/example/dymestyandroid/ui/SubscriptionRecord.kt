package com.example.dymestyandroid.ui

/**
 * Private, so visible only within this file.
 */
private data class SubscriptionRecord(
    val id: String,
    val packageType: Int,
    val startDate: String,
    val endDate: String,
    val minutes: Int,
    val source: String
)
