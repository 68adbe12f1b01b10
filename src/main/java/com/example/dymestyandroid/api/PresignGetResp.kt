package com.example.dymestyandroid.api

/**
 * 预签名下载地址；url 缺失或为空表示未取到地址。
 */
data class PresignGetResp(
    val url: String? = null
)
