package com.example.dymestyandroid.api

/**
 * Token过期异常
 */
class TokenExpiredException : Exception("Token 已过期，请重新登录")
