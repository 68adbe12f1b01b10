/*
 * Maps numeric result codes to display messages; ErrorEventBus uses getMessage as its default
 * message.
 */
package com.example.dymestyandroid.api

// ============================================
// 错误码常量
// ============================================

object ErrorCode {
    const val SUCCESS = 200
    const val TOKEN_EXPIRED = 2004
    const val FILE_UPLOAD_ERROR = 4002

    /**
     * Unknown codes fall back to the prefix plus the number, so 500 gives err_500.
     */
    fun getMessage(code: Int): String = when (code) {
        SUCCESS -> "成功"
        TOKEN_EXPIRED -> "Token 已过期，请重新登录"
        FILE_UPLOAD_ERROR -> "文件上传失败"
        else -> "err_$code"
    }
}
