/*
 * Runs one streaming chat request: opens the response, hands it to the controller to parse SSE
 * lines into onEvent, and reports any non-cancellation failure to onError on the main dispatcher;
 * a finally block then closes the body, clears controller.job and runs onFinally.
 */
package com.example.dymestyandroid.api

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber

/** Opens the stream, feeds its SSE lines to onEvent and always closes the body and runs onFinally. */
internal suspend fun CoroutineScope.runAiChatStream(
    service: Service,
    body: StreamChatReq,
    controller: AiChatStreamController,
    onEvent: suspend (AiChatStreamEvent) -> Unit,
    onError: (Throwable) -> Unit,
    onFinally: () -> Unit,
) {
    var response: ResponseBody? = null
    suspend fun finish() {
        runCatching { response?.close() }
        controller.job = null
        // NonCancellable lets onFinally still run on the main thread after the stream's job was
        // cancelled.
        withContext(NonCancellable + Dispatchers.Main.immediate) {
            runStartFinally(onFinally)
        }
    }
    try {
        response = service.streamChat(body)
        controller.consumeSseLines(response, onEvent)
    } catch (ce: CancellationException) {
        // Rethrown so cancellation is not logged or reported to onError.
        throw ce
    } catch (e: Throwable) {
        Timber.tag("AiChatStream").w(e, "stream error")
        withContext(Dispatchers.Main.immediate) { reportStartError(onError, e) }
    } finally {
        finish()
    }
}
