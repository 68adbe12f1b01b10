/*
 * Sends one regenerate request, passes the streamed response body through the controller's SSE
 * parser to the event handler, and reports any failure and the final completion on the main
 * thread.
 */
package com.example.dymestyandroid.api

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * Restarts a chat stream and forwards its SSE events. Errors are logged and
 * reported on the main thread; the body is always closed and [onFinally] always runs.
 */
internal class RegenerateStreamBlock(
    private val service: Service,
    private val body: RestartStreamChatReq,
    private val controller: AiChatStreamController,
    private val onEvent: suspend (AiChatStreamEvent) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onFinally: () -> Unit,
) {
    suspend fun execute(scope: CoroutineScope) {
        // Declared outside try so finally can close the body even when consuming it fails.
        var raw: ResponseBody? = null
        try {
            raw = service.restartStreamChat(body)
            controller.consumeSseLines(raw, onEvent)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported through onError as a failure.
            throw e
        } catch (e: Throwable) {
            Timber.tag("AiChatStream").w(e, "%s", "regenerate stream error")
            withContext(Dispatchers.Main.immediate) { onError(e) }
        } finally {
            runCatching { raw?.close() }
            controller.job = null
            // NonCancellable lets onFinally still reach the main thread after cancellation, where
            // this withContext would otherwise throw at once.
            withContext(NonCancellable + Dispatchers.Main.immediate) { onFinally() }
        }
    }
}
