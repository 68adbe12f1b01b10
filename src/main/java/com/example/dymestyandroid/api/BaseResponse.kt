package com.example.dymestyandroid.api

// 统一返回结构：{ code, message, data }
data class BaseResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?
)
