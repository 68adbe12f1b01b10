/*
 * Restarts a streamed chat reply: it requests a new response body from the service and passes its
 * SSE lines to onEvent. Cancellation is rethrown, other failures go to onError on the main thread,
 * and the finally block closes the body, clears job and calls onFinally.
 */
package com.example.dymestyandroid.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber

/** 重新生成流式回复。 */
suspend fun AiChatStreamController.regenerateStream(
    service: Service,
    body: RestartStreamChatReq,
    onEvent: suspend (AiChatStreamEvent) -> Unit,
    onError: (Throwable) -> Unit,
    onFinally: () -> Unit,
) {
    var responseBody: ResponseBody? = null
    try {
        responseBody = service.restartStreamChat(body)
        consumeSseLines(responseBody, onEvent)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being reported through
        // onError.
        throw e
    } catch (t: Throwable) {
        // Errors are reported to the caller and not rethrown
        Timber.tag("AiChatStream").w(t, "%s", "regenerate stream error")
        withContext(Dispatchers.Main.immediate) { onError(t) }
    } finally {
        runCatching { responseBody?.close() }
        job = null
        // NonCancellable lets onFinally still run after cancellation, where withContext would
        // otherwise throw at once.
        withContext(NonCancellable + Dispatchers.Main.immediate) { onFinally() }
    }
}
