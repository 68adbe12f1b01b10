/*
 * Streams one text-to-speech synthesis response into a PCM stream buffer. Raw PCM passes through
 * after chunk alignment, and Ogg Opus is decoded first. The attempt sends the call and checks the
 * response. It publishes the response metadata to the stream, then reads the body in 8 KB pieces
 * until end of stream. Whenever the buffer is full it polls until there is room. Cancelling the
 * scope cancels the HTTP call, and the finally block releases the decoder, the watcher and the
 * response bodies on every exit path.
 */
package com.example.dymestyandroid.data.tts

import android.os.SystemClock

import com.example.dymestyandroid.api.AutoTtsSynthesizeReq

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.awaitResponse

import timber.log.Timber

/** One receive attempt: streams PCM (raw or decoded from Opus) from the response body into [stream]. */
private suspend fun CoroutineScope.receiveAttempt(
    callFactory: (AutoTtsSynthesizeReq) -> Call<ResponseBody>,
    request: AutoTtsSynthesizeReq,
    stream: AutoTtsPcmClient.PcmStream,
    attempt: Int,
) {
    var attemptResponse: Response<ResponseBody>? = null
    var decoder: StreamingOggOpusDecoder? = null
    var cancelWatch: Job? = null
    try {
        val attemptCall = callFactory(request)
        // Cancels the HTTP call once this scope is cancelled, so blocking reads are interrupted.
        cancelWatch = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                attemptCall.cancel()
            }
        }
        val startedAt = SystemClock.elapsedRealtime()
        // The 75 second limit covers only waiting for the response. A timeout is thrown to the
        // caller, and the finally block still runs.
        attemptResponse = withTimeout(75_000L) { attemptCall.awaitResponse() }
        val meta = AutoTtsPcmClient.requireAudio(attemptResponse)
        // Metadata is completed before any audio is offered, so the encoding and sample rate are
        // known first.
        stream.metadata.complete(meta)
        Timber.tag("AutoTtsPcm").i(
            "audio format=${meta.encoding} attempt=$attempt requestId=${meta.requestId} rate=${meta.sampleRateHz}",
        )
        val body = checkNotNull(attemptResponse.body())
        val source = body.source()
        // The read timeout is 75 seconds until the first PCM chunk arrives, then it is tightened
        // to 65 seconds.
        source.timeout().timeout(75L, TimeUnit.SECONDS)
        val buffer = ByteArray(8192)
        // Leftover bytes from alignPcmChunk are carried into the next call, so the raw path never
        // offers a partial chunk.
        var remainder = ByteArray(0)
        var first = true
        var lastPcmAt = startedAt
        // The longest wait between non-empty reads, measured from request start, so the first gap
        // includes response latency.
        var maxGapMs = 0L
        var transportBytes = 0L
        if (meta.encoding == "OPUS") {
            decoder = StreamingOggOpusDecoder { pcm ->
                ensureActive()
                if (first) {
                    Timber.tag("AutoTtsPcm").i(
                        "first PCM attempt=$attempt requestId=${meta.requestId} latencyMs=" +
                            "${SystemClock.elapsedRealtime() - startedAt} provider=${meta.provider} " +
                            "format=${meta.encoding} transportBytes=$transportBytes",
                    )
                    first = false
                    source.timeout().timeout(65L, TimeUnit.SECONDS)
                }
                // offer returns false while the buffer is full. The loop retries every 8 ms and
                // checks for cancellation each time, which stalls reading.
                while (!stream.buffer.offer(pcm)) {
                    ensureActive()
                    delay(8)
                }
            }
        }
        while (true) {
            ensureActive()
            val read = source.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            val now = SystemClock.elapsedRealtime()
            maxGapMs = maxOf(maxGapMs, now - lastPcmAt)
            lastPcmAt = now
            transportBytes += read.toLong()
            val currentDecoder = decoder
            if (currentDecoder != null) {
                // The read buffer is reused on the next read, so each piece is copied before it is
                // handed on.
                currentDecoder.feed(buffer.copyOf(read))
            } else {
                val aligned = AutoTtsPcmProtocol.alignPcmChunk(remainder, buffer.copyOf(read))
                remainder = aligned.second
                // A null first value means no aligned bytes are ready yet, so nothing is offered.
                val bytes = aligned.first ?: continue
                ensureActive()
                if (first) {
                    Timber.tag("AutoTtsPcm").i(
                        "first PCM attempt=$attempt requestId=${meta.requestId} latencyMs=" +
                            "${SystemClock.elapsedRealtime() - startedAt} provider=${meta.provider} " +
                            "format=${meta.encoding} transportBytes=$transportBytes",
                    )
                    first = false
                    source.timeout().timeout(65L, TimeUnit.SECONDS)
                }
                while (!stream.buffer.offer(bytes)) {
                    ensureActive()
                    delay(8)
                }
            }
        }
        // finish lets the decoder emit any audio it still holds before the buffer is ended.
        decoder?.finish()
        // The count of unaligned trailing bytes is passed to end. For example, one stray byte left
        // after the last read gives end(1).
        stream.buffer.end(remainder.size)
        val snapshot = stream.buffer.snapshot()
        // eos logs true for raw PCM, because the null decoder makes the comparison true.
        Timber.tag("AutoTtsPcm").i(
            "EOF attempt=$attempt requestId=${meta.requestId} format=${meta.encoding} transportBytes=$transportBytes " +
                "bytes=${snapshot.receivedBytes} decodedSamples=${snapshot.receivedBytes / 2} eos=${decoder?.eos != false} elapsedMs=${SystemClock.elapsedRealtime() - startedAt} maxGapMs=$maxGapMs",
        )
    } finally {
        decoder?.close()
        cancelWatch?.cancel()
        // Both the body and the error body are closed, because either may be present depending on
        // the response.
        attemptResponse?.body()?.close()
        attemptResponse?.errorBody()?.close()
    }
}
