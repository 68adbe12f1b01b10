/*
 * Runs one streamed chat request by opening the response body and handing it to consumeSseLines.
 * Failures other than cancellation go to onError on the main thread. The body is then always
 * closed, job is cleared, and onFinally is called.
 */
package com.example.dymestyandroid.api

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import timber.log.Timber

/**
 * Streams a chat reply and forwards its SSE events; the body is always closed and
 * [onFinally] always runs on the main thread, even after cancellation.
 */
internal suspend fun AiChatStreamController.runStart(
  service: Service,
  body: StreamChatReq,
  onEvent: suspend (AiChatStreamEvent) -> Unit,
  onError: (Throwable) -> Unit,
  onFinally: () -> Unit,
) {
  var resp: ResponseBody? = null
  try {
    resp = service.streamChat(body)
    consumeSseLines(resp, onEvent)
  } catch (e: CancellationException) {
    // Rethrown so that cancellation is never reported through onError; the finally block still
    // runs.
    throw e
  } catch (e: Throwable) {
    Timber.tag("AiChatStream").w(e, "%s", "stream error")
    withContext(Dispatchers.Main.immediate) { onError(e) }
  } finally {
    runCatching { resp?.close() }
    job = null
    // NonCancellable lets this switch to the main thread finish even after the coroutine was
    // cancelled.
    withContext(NonCancellable + Dispatchers.Main.immediate) {
      runCatching { onFinally() }.exceptionOrNull()?.let {
        Timber.tag("AiChatStream").w(it, "%s", "onFinally error")
      }
    }
  }
}
