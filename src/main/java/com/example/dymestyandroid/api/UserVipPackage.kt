/*
 * Holds one VIP package record; description, price and currency are optional and default to null,
 * while every other field must be given.
 */
package com.example.dymestyandroid.api

data class UserVipPackage(
    val id: Int,
    val packageName: String,
    val packageType: Int,
    val productId: String,
    val platform: String,
    val recordTime: Long,
    val validityDays: Int,
    val status: Int,
    val description: String? = null,
    val price: Long? = null,
    val currency: String? = null
)
