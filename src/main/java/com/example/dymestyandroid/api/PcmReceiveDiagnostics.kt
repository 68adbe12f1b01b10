/*
 * Wraps an OkHttp response body in a source that passes bytes through unchanged while timing each
 * read: wall time, thread CPU time, and the gap since the previous read returned, which is time
 * spent by the consumer. A shared single-thread scheduler logs the reader's stack when a read
 * stays blocked for 500 ms. The first read and any slow read or long gap are logged one by one.
 * One summary line is written on completion, error or close, whichever happens first.
 */
package com.example.dymestyandroid.api

import android.os.Debug
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import timber.log.Timber

/** Wraps the raw OkHttp body so PCM download read pauses can be correlated without changing bytes. */
fun Response.withPcmReceiveDiagnostics(): Response {
    // A response with no body is returned as is, with no logging.
    val original = body ?: return this
    val requestId = header("X-Request-ID").orEmpty()
    // This is -1 when the length is unknown, so completion then needs end of stream or close.
    val expectedBytes = original.contentLength()
    val headersAt = SystemClock.elapsedRealtime()

    val wrapped = object : ForwardingSource(original.source()) {
        var bytes = 0L
        var reads = 0
        var readWallMs = 0L
        var readCpuNs = 0L
        var maxReadMs = 0L
        var maxConsumerGapMs = 0L
        // Starting at header time makes the first gap the delay between headers and the first
        // read.
        var lastReadEnd = headersAt
        // Only the first summary is logged; a full read followed by close logs only "complete".
        var reported = false

        fun report(reason: String) {
            if (reported) return
            reported = true
            val now = SystemClock.elapsedRealtime()
            Timber.tag("PcmReceive").i(
                "end id=$requestId reason=$reason bytes=$bytes expected=$expectedBytes reads=$reads " +
                    "elapsedMs=${now - headersAt} readWallMs=$readWallMs readCpuMs=${readCpuNs / 1_000_000} " +
                    "maxReadMs=$maxReadMs maxConsumerGapMs=$maxConsumerGapMs thread=${Thread.currentThread().name} " +
                    "main=${Looper.myLooper() == Looper.getMainLooper()}"
            )
        }

        override fun read(sink: Buffer, byteCount: Long): Long {
            val readStart = SystemClock.elapsedRealtime()
            val cpuStart = Debug.threadCpuTimeNanos()
            val consumerGap = readStart - lastReadEnd
            maxConsumerGapMs = maxOf(maxConsumerGapMs, consumerGap)
            val caller = Thread.currentThread()
            // Logs the reader's stack if this read is still blocked after 500 ms.
            val scheduled = pcmReadSampler.schedule({
                val stack = caller.stackTrace.take(14).joinToString(" <- ")
                val elapsed = SystemClock.elapsedRealtime() - readStart
                Timber.tag("PcmReceive").i(
                    "blocked id=$requestId thread=${caller.name} readElapsedMs=$elapsed stack=$stack"
                )
            }, 500, TimeUnit.MILLISECONDS)
            val n = try {
                super.read(sink, byteCount)
            } catch (e: Exception) {
                report("error:${e.javaClass.simpleName}")
                throw e
            } finally {
                // Cancelling in finally drops the pending stack log for any read that ends within
                // 500 ms.
                scheduled.cancel(false)
            }
            val readEnd = SystemClock.elapsedRealtime()
            val readMs = readEnd - readStart
            readWallMs += readMs
            // A negative CPU delta is clamped to zero so the total never shrinks.
            readCpuNs += (Debug.threadCpuTimeNanos() - cpuStart).coerceAtLeast(0)
            maxReadMs = maxOf(maxReadMs, readMs)
            reads++
            if (n > 0) bytes += n

            // A 250 ms read or a 300 ms consumer gap is logged; a 5 ms read after a 10 ms gap is
            // not, unless it is the first.
            if (reads == 1 || readMs >= 200 || consumerGap >= 200) {
                Timber.tag("PcmReceive").i(
                    "read id=$requestId index=$reads n=$n total=$bytes wallMs=$readMs consumerGapMs=$consumerGap " +
                        "sinceHeadersMs=${readEnd - headersAt} thread=${Thread.currentThread().name} " +
                        "main=${Looper.myLooper() == Looper.getMainLooper()}"
                )
            }
            // Taken after logging, so the next gap excludes this read's log time.
            lastReadEnd = SystemClock.elapsedRealtime()
            // With 1000 expected bytes, the read reaching 1000 reports complete before end of
            // stream is seen.
            if (n < 0 || (expectedBytes >= 0 && bytes >= expectedBytes)) report("complete")
            return n
        }

        override fun close() {
            try {
                super.close()
            } finally {
                // The closed summary is attempted even if closing throws.
                report("closed")
            }
        }
    }.buffer()

    val newBody = object : ResponseBody() {
        override fun contentType() = original.contentType()
        override fun contentLength() = expectedBytes
        override fun source(): BufferedSource = wrapped
    }
    // newBuilder keeps status and headers and swaps only the body.
    return newBuilder().body(newBody).build()
}

/** Single process-wide sampler thread for all PCM body reads. */
private val pcmReadSampler = ScheduledThreadPoolExecutor(1) {
    // The daemon flag keeps this thread from holding the process open.
    Thread(it, "PcmReadSampler").apply { isDaemon = true }
}.apply { removeOnCancelPolicy = true }
