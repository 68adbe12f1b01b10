/*
 * Requests a location resume from the service and passes the SSE body to the controller's line
 * consumer, which emits events to onEvent. Failures are logged and sent to onError on the main
 * thread. Cancellation is rethrown without calling onError.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.assistant.location.LocationResumeReq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber

internal class StartLocationResumeBlock(
    private val controller: AiChatStreamController,
    private val service: com.example.dymestyandroid.api.Service,
    private val body: LocationResumeReq,
    private val onEvent: suspend (AiChatStreamEvent) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onFinally: () -> Unit
) {
    /**
     * 执行 location resume 的网络请求并消费 SSE。
     *
     * @param scope 协程作用域
     * @return 无返回值
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Declared outside try so finally can close it, even when consumption fails partway
        // through.
        var respBody: ResponseBody? = null

        try {
            Timber.tag("AiChatStream").i("location resume requestId=${body.locationRequestId}")

            respBody = service.resumeChatLocation(body)

            controller.consumeSseLines(respBody, onEvent)
        } catch (e: CancellationException) {
            // 取消时不回调 onError，清理后重新抛出
            throw e
        } catch (t: Throwable) {
            Timber.tag("AiChatStream").w(t, "%s", "location resume stream error")
            withContext(Dispatchers.Main.immediate) { onError(t) }
        } finally {
            runCatching { respBody?.close() }
            // Cleared on every exit path, including cancellation, so the controller no longer
            // holds this stream's job.
            controller.job = null
            // NonCancellable lets this suspending switch still run onFinally after the coroutine
            // has been cancelled.
            withContext(NonCancellable + Dispatchers.Main.immediate) { onFinally() }
        }
    }
}
