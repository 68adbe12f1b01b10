package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * 用户全文检索「命中记录」。
 */
data class UserContentSearchHitItemResp(
    val sourceType: String? = null,
    val recordId: Long? = null,
    @SerializedName(value = "operationId", alternate = ["operation_id"]) val operationId: String? = null,
    val title: String? = null,
    val createdAt: String? = null,
    val matches: List<UserContentSearchFieldMatchResp>? = null,
)
