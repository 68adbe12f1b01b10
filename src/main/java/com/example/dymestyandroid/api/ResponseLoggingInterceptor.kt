/*
 * Logs each response body at debug level, then rebuilds the response from the text it read so
 * later stages can still parse it. Responses without a body pass through untouched, and read
 * failures are logged and rethrown.
 */
package com.example.dymestyandroid.api

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import timber.log.Timber

/**
 * 响应日志拦截器
 * 用于打印 API 返回的数据
 */
class ResponseLoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        
        // 获取响应体
        val responseBody = response.body
        if (responseBody != null) {
            try {
                // string() loads the entire body into memory and closes it, so the original body
                // cannot be read again afterwards.
                val content = responseBody.string()
                
                // 打印响应数据
                Timber.tag("ResponseLogging").d("📨 API 响应数据:")
                Timber.tag("ResponseLogging").d("   → $content")
                
                // 重新创建响应体（因为 okhttp 中响应体只能读取一次）
                return response.newBuilder()
                    .body(ResponseBody.create(responseBody.contentType(), content))
                    .build()
            } catch (e: Exception) {
                Timber.tag("ResponseLogging").e("❌ 读取响应体失败: ${e.message}")
                // On failure the error is passed on to the caller.
                throw e
            }
        }
        
        return response
    }
}
