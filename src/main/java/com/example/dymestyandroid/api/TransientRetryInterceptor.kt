/*
 * Retries a request that fails with an IOException, deciding for each failure whether another
 * attempt is allowed. GET and HEAD are retried on transient network errors. POSTs to a TTS
 * synthesize path, other than the auto PCM stream, are retried only on timeouts. Each failure is
 * logged with a redacted URL before the sleep and retry.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.logging.SensitiveLog
import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Retries transient transport failures on GET/HEAD,
 * and timeout failures for TTS synth POST (excluding the auto TTS PCM stream).
 */
class TransientRetryInterceptor(
    private val maxRetries: Int = 1,
    private val backoffMs: Long = 300L,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method.uppercase(Locale.ROOT)
        val path = request.url.encodedPath
        val isTtsSynthPost = method == "POST" && isTextToSpeechSynthesizePath(path) &&
            !isAutoTtsPcmStreamPath(path)
        var lastException: IOException? = null
        // Runs maxRetries + 1 attempts. With the default of 1, that is one try and one retry.
        for (attempt in 0..maxRetries) {
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                lastException = e
                val methodSafe = method == "GET" || method == "HEAD"
                // Any other method, including other POSTs, gets retryable false and is rethrown at
                // once.
                val retryable = if (methodSafe) isTransientNetworkIOException(e) else (isTtsSynthPost && isTimeoutIOException(e))
                val shouldRetry =
                    retryable && attempt < maxRetries
                Timber.tag("TransientRetry").w(
                    "request failed method=%s attempt=%d retryable=%s retry=%s backoffMs=%d url=%s err=%s",
                    method,
                    attempt + 1,
                    retryable,
                    shouldRetry,
                    backoffMs,
                    SensitiveLog.redactHttpUrlForLog(request.url.toString()),
                    e.message,
                )
                if (!shouldRetry) {
                    throw e
                }
                if (backoffMs > 0L) {
                    try {
                        Thread.sleep(backoffMs)
                    } catch (ie: InterruptedException) {
                        // Restores the interrupt flag, then rethrows the original I/O failure
                        // instead of retrying.
                        Thread.currentThread().interrupt()
                        throw e
                    }
                }
            }
        }
        // Reached only when maxRetries is negative: the loop is empty and lastException is null,
        // so the generic exception is thrown.
        throw lastException ?: IOException("unknown network failure")
    }
}
