/*
 * Starts a background download of synthesized PCM audio for one sentence and returns a PcmStream
 * that can be played while bytes still arrive. prepareSentence checks its input, then launches a
 * receiver coroutine on the IO dispatcher that runs receive. receive awaits the HTTP response,
 * validates it through requireAudio, completes the stream's metadata and copies the body into the
 * shared buffer. A failed first attempt is retried once, and only when the error is retryable and
 * the buffer can still be reset. Closing the stream cancels its buffer, metadata and receiver
 * together.
 */
package com.example.dymestyandroid.data.tts

import android.os.SystemClock

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.AutoTtsSynthesizeReq

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

object AutoTtsPcmClient {
    private const val TAG = "AutoTtsPcm"
    private val generationGen = AtomicInteger()

    /**
     * Each call returns one more than the last across all threads, starting at 1.
     */
    fun nextGeneration(): Int = generationGen.incrementAndGet()

    internal fun prepareSentence(
        scope: CoroutineScope,
        text: String,
        languageCode: String,
        moduleCode: String = "AI_TRANSLATION",
        speechRate: Double? = null,
        callFactory: (AutoTtsSynthesizeReq) -> Call<ResponseBody> =
            { ApiProvider.autoTtsService.autoSynthesizeStream(it) }
    ): PcmStream {
        val clean = text.trim()
        // The limit counts UTF-8 bytes, not characters: 6000 three-byte characters make 18000
        // bytes and fail. A failed require throws IllegalArgumentException before anything is
        // launched.
        require(clean.isNotEmpty() && clean.toByteArray(Charsets.UTF_8).size <= 16000)
        require(languageCode.isNotBlank() && languageCode.length <= 32)
        require(speechRate == null || (speechRate.isFinite() && speechRate in 0.25..4.0))
        val stream = PcmStream()
        // The Job is stored on the stream so that close can cancel the download.
        stream.receiver = scope.launch(Dispatchers.IO) {
            for (attempt in 1..2) {
                try {
                    receive(stream, AutoTtsSynthesizeReq(clean, languageCode, moduleCode, speechRate = speechRate), attempt, callFactory)
                    return@launch
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A retry is only possible while nothing has been played yet.
                    if (attempt == 2 || !isRetryable(error) || !stream.buffer.resetForRetry()) {
                        stream.metadata.completeExceptionally(error)
                        stream.buffer.fail(error)
                        throw error
                    }
                    // A 429 response with Retry-After of 3 seconds waits 3000 ms. Any other
                    // retryable error, or a 429 without that header, waits 200 ms.
                    val waitMs = (error as? AutoTtsException)?.takeIf { it.httpStatus == 429 }?.retryAfterSec
                        ?.times(1_000L) ?: 200L
                    Timber.tag(TAG).w(
                        "retry before playback attempt=$attempt lang=$languageCode waitMs=$waitMs: ${error.message}"
                    )
                    delay(waitMs)
                }
            }
        }
        return stream
    }

    /**
     * HTTP errors are retried only for 429 and 502, so a null or any other status is final. Plain
     * IOExceptions, such as a dropped connection, are retried.
     */
    internal fun isRetryable(error: Throwable): Boolean = when (error) {
        is CancellationException -> false
        is AutoTtsException -> error.httpStatus in listOf(429, 502)
        is IOException -> true
        else -> false
    }

    // Streams the PCM body of one synthesis request into the stream's buffer.
    private suspend fun receive(
        stream: PcmStream,
        request: AutoTtsSynthesizeReq,
        attempt: Int,
        callFactory: (AutoTtsSynthesizeReq) -> Call<ResponseBody>
    ) = coroutineScope {
        val startedAt = SystemClock.elapsedRealtime()
        val call = callFactory(request)
        // The handler runs however this scope ends, including normal completion, so the call is
        // always cancelled afterwards.
        coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
        val response = call.awaitResponse()
        coroutineContext[Job]?.invokeOnCompletion { response.body()?.close() }
        val meta = requireAudio(response)
        // contentLength is -1 when the length is unknown. It is used only in the final log line.
        val totalBytes = response.body()!!.contentLength()
        // Metadata is completed before any audio is written, so anyone awaiting it learns the
        // format first.
        stream.metadata.complete(meta)
        var transportBytes = 0L
        val source = response.body()!!.source()
        var first = true

        suspend fun enqueuePcm(bytes: ByteArray) {
            transportBytes += bytes.size
            if (first) {
                first = false
                Timber.tag(TAG).i(
                    "transport-first-byte attempt=%d ms=%d",
                    attempt,
                    SystemClock.elapsedRealtime() - startedAt
                )
            }
            // offer refuses a chunk while the buffer is full, so the chunk is retried until the
            // player has taken enough, or until this job is cancelled.
            while (!stream.buffer.offer(bytes)) {
                coroutineContext[Job]?.ensureActive()
                delay(10L)
            }
        }

        // The read array is reused by every read, so each chunk is copied to its exact count
        // before it is handed to the buffer.
        val bytes = ByteArray(8 * 1024)
        // The buffer takes whole 16-bit samples: an odd byte of a read waits for the next one.
        var tail = ByteArray(0)
        // The loop ends at end of body, when read returns -1, or as soon as the job is no longer
        // active.
        while (coroutineContext[Job]?.isActive != false) {
            val count = source.read(bytes)
            if (count == -1) break
            if (count > 0) {
                val data = tail + bytes.copyOf(count)
                val even = data.size and 1.inv()
                tail = data.copyOfRange(even, data.size)
                if (even > 0) enqueuePcm(data.copyOf(even))
            }
        }
        // finish runs only on a normal end, so a cancelled transfer is never marked complete.
        if (coroutineContext[Job]?.isActive != false) {
            stream.buffer.end(tail.size)
            Timber.tag(TAG).i("done attempt=%d contentLengthBytes=%d", attempt, totalBytes)
        }
    }

    internal suspend fun Call<ResponseBody>.awaitResponse(): Response<ResponseBody> =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    continuation.resumeWithException(t)
                }
            })
        }

    internal fun requireAudio(response: Response<ResponseBody>): AutoTtsPcmProtocol.PcmMeta {
        // A non-success status becomes an AutoTtsException carrying the status, error code and
        // Retry-After seconds, which drive isRetryable and the retry wait.
        if (!response.isSuccessful) {
            val error = AutoTtsPcmProtocol.parseError(
                response.code(),
                response.errorBody()?.string(),
                response.headers()["Retry-After"]
            )
            throw AutoTtsException(error.message, error.httpStatus, error.code, error.retryAfterSec)
        }
        // error throws IllegalStateException, which isRetryable treats as final.
        if (response.body() == null) error("empty response body")
        return AutoTtsPcmProtocol.requireAudioHeaders { response.headers()[it] }
    }

    class AutoTtsException(
        message: String,
        val httpStatus: Int? = null,
        val code: String? = null,
        val retryAfterSec: Long? = null
    ) : Exception(message)

    class PcmStream internal constructor() : AutoCloseable {
        internal val buffer = StreamingPcmBuffer()
        internal var receiver: Job? = null
        internal val metadata = CompletableDeferred<AutoTtsPcmProtocol.PcmMeta>()
        val hasStartedPlayback: Boolean get() = buffer.snapshot().started
        /**
         * The buffer is cancelled first, then the metadata, and then the receiver Job if it has
         * been set.
         */
        override fun close() {
            buffer.cancel()
            metadata.cancel()
            receiver?.cancel()
        }
    }
}
