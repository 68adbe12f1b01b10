/*
 * Holds one login entry from Gson, whose creation time may come under any of four JSON keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class LoginRecord(
    val id: Long,
    val uid: Long,
    val device: String,
    val version: String,
    @SerializedName("createTime")
    val createTime: String? = null,
    @SerializedName("create_time")
    val createTimeUnderscore: String? = null,
    @SerializedName("createdAt")
    val createdAt: String? = null,
    @SerializedName("created_at")
    val createdAtUnderscore: String? = null
) {
    /**
     * Returns the first non-null value in this order, so createTime wins over created_at when both
     * are set, and null when none are.
     */
    val actualCreateTime: String?
        get() = createTime ?: createTimeUnderscore ?: createdAt ?: createdAtUnderscore
}
