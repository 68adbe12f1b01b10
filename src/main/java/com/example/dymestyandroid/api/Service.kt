package com.example.dymestyandroid.api

import timber.log.Timber

/**
 * 处理 API 响应
 * 如果响应码为 2004（Token 过期），交给 Token 过期处理函数
 */
fun <T> ApiResponse<T>.handle(): ApiResponse<T> {
    // 检查是否为 Token 过期错误码
    if (this.code == 2004) {
        Timber.tag("ApiResponse").e("🚨 检测到 Token 过期 (2004)，自动处理")
        // 调用 Token 过期处理函数
        ApiProvider.handleTokenExpired()
    }
    // Returned unchanged even after 2004, so callers still see the error code.
    return this
}
