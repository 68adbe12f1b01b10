/*
 * Carries record-time figures as Long values alongside a tier string and nullable active-period
 * bounds; adminGiftFrequency defaults to 0 and packageType to null when omitted.
 */
package com.example.dymestyandroid.api

data class UserRecordTimeData(
    val usedRecordTime: Long,
    val tier: String,
    val activeFrom: String?,
    val activeUntil: String?,
    val availableRecordTime: Long,
    val remainingTime: Long,
    val autoRenewStatus: Long,
    val adminGiftFrequency: Long = 0L,
    val packageType: Int? = null,
)
