/*
 * Keeps cookies from responses in memory, keyed by host, and hands them back on later requests to
 * that same host. Any cookie named token, in any letter case, is also passed to TokenManager so it
 * is stored beyond this jar.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.logging.SensitiveLog
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * Token CookieJar：从响应中提取 Cookie 并保存，请求时自动添加
 */
class TokenCookieJar : CookieJar {
    private val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        Timber.tag("TokenCookieJar").d("🍪 saveFromResponse() 被调用")
        Timber.tag("TokenCookieJar").d("   → URL Host: ${url.host}")
        Timber.tag("TokenCookieJar").d("   → Cookie 数量: ${cookies.size}")
        // Replaces the host's whole list rather than merging, so cookies stored earlier for this
        // host but absent from this response are dropped.
        cookieStore[url.host] = cookies
        cookies.forEachIndexed { index, cookie ->
            val displayVal = if (cookie.name.equals("token", ignoreCase = true)) {
                SensitiveLog.redactCredentialSummary(cookie.value)
            } else {
                cookie.value
            }
            Timber.tag("TokenCookieJar").d("   → [$index] Cookie: ${cookie.name}=$displayVal")
            if (cookie.name.lowercase() == "token") {
                Timber.tag("TokenCookieJar").d("   → 🔑 ✅ 检测到 token Cookie，准备保存")
                TokenManager.saveToken(cookie.value)
                Timber.tag("TokenCookieJar").d("   → 🔑 ✅ token Cookie 已保存")
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Lookup uses only the host; path, expiry and secure flags are not checked, and an unknown
        // host gives an empty list.
        val cookies = cookieStore[url.host] ?: emptyList()
        Timber.tag("TokenCookieJar").d("📌 loadForRequest() 被调用")
        Timber.tag("TokenCookieJar").d("   → URL Host: ${url.host}")
        Timber.tag("TokenCookieJar").d("   → 返回 Cookie 数量: ${cookies.size}")
        return cookies
    }
}
