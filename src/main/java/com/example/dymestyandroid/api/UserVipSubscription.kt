/*
 * Holds one user's VIP subscription record; each SerializedName value matches its property name,
 * so the JSON keys are the same camelCase names.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; any field not
 * supplied reads as zero, or null for the start and end times, order number, transaction id and
 * timestamps.
 */
data class UserVipSubscription(
    val id: Long = 0,
    val uid: Long = 0,
    @SerializedName("packageType")
    val packageType: Int = 0,
    @SerializedName("subStartTime")
    val subStartTime: Long? = null,
    @SerializedName("subEndTime")
    val subEndTime: Long? = null,
    @SerializedName("availableRecordTime")
    val availableRecordTime: Long = 0,
    @SerializedName("remainingTime")
    val remainingTime: Long = 0,
    @SerializedName("orderNumber")
    val orderNumber: String? = null,
    @SerializedName("originalTransactionId")
    val originalTransactionId: String? = null,
    val status: Int = 0,
    @SerializedName("createTime")
    val createTime: String? = null,
    @SerializedName("updateTime")
    val updateTime: String? = null,
    @SerializedName("packageId")
    val packageId: Long = 0,
    @SerializedName("giftFrequency")
    val giftFrequency: Int = 0
)
