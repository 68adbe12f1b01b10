/*
 * A bounded, synchronized FIFO of PCM chunks that sits between a producer calling offer and a
 * consumer calling take. offer refuses a chunk that would go over capacity, so the producer can
 * retry later. take hands out at most maxBytes from the head chunk. After fail, every later offer,
 * take, beginPlayback and end call rethrows the stored error.
 */
package com.example.dymestyandroid.data.tts

import java.util.ArrayDeque
import java.util.concurrent.CancellationException

internal class StreamingPcmBuffer(private val capacityBytes: Int = 2 * 1024 * 1024) {
    data class Snapshot(val queuedBytes: Int, val receivedBytes: Long, val inputEnded: Boolean, val started: Boolean, val error: Throwable?)
    private val chunks = ArrayDeque<ByteArray>()
    private var queued = 0
    /**
     * Read position within the head chunk. It goes back to 0 once that chunk is used up.
     */
    private var offset = 0
    private var received = 0L
    private var ended = false
    private var started = false
    private var error: Throwable? = null

    @Synchronized fun snapshot() = Snapshot(queued, received, ended, started, error)

    @Synchronized fun offer(pcm: ByteArray): Boolean {
        error?.let { throw it }
        check(!ended)
        require(pcm.isNotEmpty() && pcm.size % 2 == 0 && pcm.size <= capacityBytes)
        if (queued + pcm.size > capacityBytes) return false
        chunks += pcm
        queued += pcm.size
        received += pcm.size
        return true
    }

    @Synchronized fun beginPlayback(minimumBytes: Int = 0): Boolean {
        error?.let { throw it }
        // Playback waits for minimumBytes unless input has ended, and it never starts on an empty
        // queue.
        if (queued == 0 || (queued < minimumBytes && !ended)) return false
        started = true
        return true
    }

    @Synchronized fun take(maxBytes: Int): ByteArray? {
        error?.let { throw it }
        val first = chunks.firstOrNull() ?: return null
        require(maxBytes > 0 && maxBytes % 2 == 0)
        val take = minOf(maxBytes, first.size - offset)
        val output = first.copyOfRange(offset, offset + take)
        offset += take
        queued -= take
        if (offset == first.size) { chunks.removeFirst(); offset = 0 }
        return output
    }

    @Synchronized fun end(pendingBytes: Int) {
        error?.let { throw it }
        check(received > 0 && pendingBytes == 0) { "Invalid PCM EOF: bytes=$received tail=$pendingBytes" }
        ended = true
    }

    @Synchronized fun resetForRetry(): Boolean {
        // Clearing is refused once playback has started or an error is stored; otherwise the
        // received total also restarts at zero.
        if (started || error != null) return false
        chunks.clear(); queued = 0; offset = 0; received = 0; ended = false
        return true
    }

    /**
     * Only the first error is kept, and queued data is dropped.
     */
    @Synchronized fun fail(cause: Throwable) { if (error == null) error = cause; chunks.clear(); queued = 0; offset = 0 }
    fun cancel() = fail(CancellationException("PCM stream cancelled"))
}
