/*
 * Runs one synthesize request and streams its body into the playback buffer. It waits for the
 * response, checks it with requireAudio and publishes the format to stream.metadata. Then it reads
 * the body in 8 KiB pieces. OPUS bodies go through a streaming decoder that calls enqueue for
 * decoded PCM; other bodies are split into aligned parts with any leftover carried over. At end of
 * stream the decoder is finished and the buffer is told how many bytes were left over.
 */
package com.example.dymestyandroid.data.tts

import android.os.SystemClock
import com.example.dymestyandroid.api.AutoTtsSynthesizeReq
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.awaitResponse
import timber.log.Timber

// Streams one synthesize body: optional OGG/Opus → PCM, then enqueues PCM for playback.
internal class ReceiveBlock(
    private val callFactory: (AutoTtsSynthesizeReq) -> Call<ResponseBody>,
    private val request: AutoTtsSynthesizeReq,
    private val stream: AutoTtsPcmClient.PcmStream,
    private val attempt: Int,
) {
    /**
     * Set to false by the first enqueue; gates the first-PCM log and the shorter read timeout. It
     * is kept across calls on the same instance.
     */
    private var firstChunk = true
    private var transportBytes = 0L

    suspend operator fun invoke(scope: CoroutineScope) {
        val call = callFactory(request)
        // Cancels the HTTP call once the surrounding scope is cancelled.
        val cancellation = scope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            try {
                // UNDISPATCHED runs this body at once, so the cancel hook is in place before
                // awaitResponse starts.
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        val started = SystemClock.elapsedRealtime()
        var opusDecoder: StreamingOggOpusDecoder? = null
        var response: Response<ResponseBody>? = null
        try {
            // Bounds the wait for the response; on expiry the timeout exception goes through the
            // finally block below.
            response = withTimeout(75_000L) {
                call.awaitResponse()
            }
            val meta = AutoTtsPcmClient.requireAudio(response)
            stream.metadata.complete(meta)
            Timber.tag("AutoTtsPcm")
                .i("audio format=${meta.encoding} attempt=$attempt requestId=${meta.requestId} rate=${meta.sampleRateHz}")
            val source = checkNotNull(response.body()).source()
            // Allows up to 75 s per blocking read until the first PCM arrives; enqueue then lowers
            // this to 65 s.
            source.timeout().timeout(
                75L,
                TimeUnit.SECONDS,
            )
            var byteBuf = ByteArray(8192)
            var pending = ByteArray(0)
            var lastReadMs = started
            var maxGapMs = 0L

            suspend fun enqueue(bytes: ByteArray) {
                scope.ensureActive()
                if (firstChunk) {
                    Timber.tag("AutoTtsPcm").i(
                        "first PCM attempt=$attempt requestId=${meta.requestId} " +
                            "latencyMs=${SystemClock.elapsedRealtime() - started} " +
                            "provider=${meta.provider} format=${meta.encoding} transportBytes=$transportBytes",
                    )
                    firstChunk = false
                    source.timeout().timeout(65L, TimeUnit.SECONDS)
                }
                // offer returns false while the buffer is full; retry every 8 ms and check for
                // cancellation so a stalled player cannot block cancellation.
                while (!stream.buffer.offer(bytes)) {
                    scope.ensureActive()
                    kotlinx.coroutines.delay(8L)
                }
            }

            if (meta.encoding == "OPUS") {
                opusDecoder = StreamingOggOpusDecoder(::enqueue)
            }

            while (true) {
                scope.ensureActive()
                val n = source.read(byteBuf)
                if (n < 0) break
                // An empty read leaves lastReadMs unchanged, so the gap is measured from the last
                // read that returned data.
                if (n == 0) continue
                val readNow = SystemClock.elapsedRealtime()
                // Longest gap between data reads, e.g. reads at 100 ms and 350 ms give 250.
                maxGapMs = maxOf(maxGapMs, readNow - lastReadMs)
                transportBytes += n
                val chunk = byteBuf.copyOf(n)
                if (opusDecoder != null) {
                    opusDecoder!!.feed(chunk)
                } else {
                    // Joins the carried-over bytes with the new chunk; rest goes to the next read,
                    // and a null aligned part means nothing is enqueued yet.
                    val (aligned, rest) = AutoTtsPcmProtocol.alignPcmChunk(pending, chunk)
                    pending = rest
                    aligned?.let { enqueue(it) }
                }
                lastReadMs = readNow
            }
            opusDecoder?.finish()
            // Reports how many trailing bytes were never enqueued.
            stream.buffer.end(pending.size)
            val snapshot = stream.buffer.snapshot()
            Timber.tag("AutoTtsPcm").i(
                "EOF attempt=$attempt requestId=${meta.requestId} format=${meta.encoding} " +
                    "transportBytes=$transportBytes bytes=${snapshot.receivedBytes} " +
                    "decodedSamples=${snapshot.receivedBytes / 2} eos=${opusDecoder?.eos ?: true} " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - started} maxGapMs=$maxGapMs",
            )
        } finally {
            // Runs on success, error and cancellation. Cancelling the watcher also triggers
            // call.cancel through its finally.
            opusDecoder?.close()
            cancellation.cancel()
            response?.body()?.close()
            response?.errorBody()?.close()
        }
    }
}
