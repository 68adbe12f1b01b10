/*
 * Runs on each outgoing call. It reads the token from TokenManager, copies the request with a
 * Cookie header carrying that token, passes it down the chain and returns the response unchanged
 * after logging its status.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.logging.SensitiveLog
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Token拦截器：自动为请求添加Cookie Token
 */
class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val originalRequest = chain.request()
        Timber.tag("TokenInterceptor").d("🚀 ${originalRequest.method} ${SensitiveLog.redactHttpUrlForLog(originalRequest.url.toString())}")

        val token = TokenManager.getToken()
        // Null and empty are treated the same: the request goes out as it came in.
        val newRequest = if (!token.isNullOrEmpty()) {
            // header() replaces any Cookie header already on the request, so only the token is
            // sent from here.
            originalRequest.newBuilder()
                .header("Cookie", "token=$token")
                .build()
                .also {
                    Timber.tag("TokenInterceptor").d("   → Cookie: ${SensitiveLog.redactCookieHeaderForLog("token=$token")}")
                }
        } else {
            originalRequest
                .also {
                    Timber.tag("TokenInterceptor").d("   → ⚠️ Token 为空，不添加 Cookie")
                }
        }

        val response = chain.proceed(newRequest)
        Timber.tag("TokenInterceptor").d("   → HTTP ${response.code}")
        return response
    }
}
