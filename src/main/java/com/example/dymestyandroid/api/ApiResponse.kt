package com.example.dymestyandroid.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 通用API响应格式
 */
data class ApiResponse<T>(
    // 后端部分接口会返回字符串 code，需要兼容为 Int。
    @JsonAdapter(ApiResponseCodeTypeAdapter::class)
    val code: Int,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,
    val data: T,
    @SerializedName("requestId")
    val requestId: String? = null,
    val result: Boolean? = null,
    @SerializedName("serverTime")
    val serverTime: Long? = null
)
