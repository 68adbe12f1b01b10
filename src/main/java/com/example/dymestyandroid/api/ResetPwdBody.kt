package com.example.dymestyandroid.api

// 重置请求体
data class ResetPwdBody(
    val email: String,
    val code: String,
    val newPassword: String
)
