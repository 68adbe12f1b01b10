package com.example.dymestyandroid.api

/**
 * API 异常类
 */
class ApiException(
    val code: Int,
    message: String = ErrorCode.getMessage(code)
) : Exception(message)
