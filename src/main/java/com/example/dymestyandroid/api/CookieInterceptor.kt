/*
 * Forwards each request unchanged, then saves any Set-Cookie value named token through
 * TokenManager, logging only cookie names and a redacted token summary.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.logging.SensitiveLog
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Cookie拦截器
 * 自动保存Set-Cookie中的token
 */
class CookieInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        
        // 从响应中提取Set-Cookie
        val cookies = response.headers("Set-Cookie")
        cookies.forEach { cookie ->
            // 只记录 Cookie 名，不记录其值
            Timber.tag("CookieInterceptor").d("🍪 ${cookie.substringBefore("=")}")
            
            // 提取token
            if (cookie.substringBefore("=").trim() == "token") {
                // Keeps the text after token= up to the first semicolon, e.g. token=abc; Path=/
                // yields abc.
                val tokenValue = cookie.split("token=")[1].split(";")[0]
                Timber.tag("CookieInterceptor").d("🔑 保存 Token: ${SensitiveLog.redactCredentialSummary(tokenValue)}")
                TokenManager.saveToken(tokenValue)
            }
        }
        
        // The response is returned unmodified.
        return response
    }
}
