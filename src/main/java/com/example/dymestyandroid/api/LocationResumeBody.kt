/*
 * Resumes a chat stream after a location request: it posts the body through the service and passes
 * the SSE response to the controller's line parser. Errors and completion are reported on the main
 * thread.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.assistant.location.LocationResumeReq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber

internal suspend fun AiChatStreamController.locationResumeBody(
  body: LocationResumeReq,
  service: Service,
  controller: AiChatStreamController,
  onEvent: suspend (AiChatStreamEvent) -> Unit,
  onError: (Throwable) -> Unit,
  onFinally: () -> Unit,
) {
  var response: ResponseBody? = null
  try {
    Timber.tag("AiChatStream").i("location resume requestId=" + body.locationRequestId)
    response = service.resumeChatLocation(body)
    controller.consumeSseLines(response, onEvent)
  } catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine stops normally instead of being reported through
    // onError.
    throw e
  } catch (e: Throwable) {
    Timber.tag("AiChatStream").w(e, "%s", "location resume stream error")
    withContext(Dispatchers.Main.immediate) { onError(e) }
  } finally {
    // Close failures are swallowed so that clearing job and calling onFinally still happen. The
    // response is still null if the request itself threw.
    runCatching { response?.close() }
    job = null
    // Run onFinally on the main thread even when the coroutine was cancelled.
    withContext(NonCancellable + Dispatchers.Main.immediate) {
      onFinally()
    }
  }
}
