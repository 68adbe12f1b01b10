package com.example.dymestyandroid.api

/**
 * 时间包记录响应类
 */
data class TimePackageResp(
    val id: Int,
    val packageName: String,
    val packageType: Int,
    val productId: String,
    val platform: String,
    val recordTime: Long,
    val validityDays: Int,
    val description: String?,
    val price: Long? = null,
    val currency: String? = null
)
