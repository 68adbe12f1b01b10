package com.example.dymestyandroid.api

/**
 * 发送验证码请求体
 */
data class SendEmailBody(
    val target: String,
    val type: Int
)
