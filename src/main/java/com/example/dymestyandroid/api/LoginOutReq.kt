package com.example.dymestyandroid.api

/**
 * 退出登录请求体：当前设备的推送 token，服务端一并注销。
 */
data class LoginOutReq(
    val pushToken: String
)
