/*
 * Holds one login record parsed by Gson, which accepts the creation time under any of four JSON
 * key spellings.
 */
package com.example.dymestyandroid.ui

import com.google.gson.annotations.SerializedName

/**
 * 登录记录数据类
 */
data class LoginRecord(
    val id: Long,
    val uid: Long,
    val device: String,
    val version: String,
    @SerializedName("createTime") val createTime: String? = null,
    @SerializedName("create_time") val createTimeUnderscore: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
    @SerializedName("created_at") val createdAtUnderscore: String? = null,
) {
    /**
     * Picks the first non-null field in the order shown; if only created_at arrived, that value is
     * returned, and null if none arrived.
     */
    fun getActualCreateTime(): String? = createTime ?: createTimeUnderscore ?: createdAt ?: createdAtUnderscore
}
