/*
 * Wraps an OkHttp request body so that the bytes it writes are counted and reported as a 0..1
 * fraction on the main thread. writeTo sends the delegate's output through a buffered forwarding
 * sink. Each write checks the cancel callback, counts the bytes and offers a throttled progress
 * update. After the final flush, the last fraction is posted once more if it differs from the last
 * reported value.
 */
package com.example.dymestyandroid.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import kotlin.math.abs
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** 将写入进度回传主线程 */
class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Float) -> Unit,
    private val shouldCancel: () -> Boolean = { false },
    /** 中间进度回调的最小间隔；发送完成时强制回报 */
    private val throttleMs: Long = 100L
) : RequestBody() {
    private val main = Handler(Looper.getMainLooper())

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // Unknown (-1) or zero length becomes 1 to avoid division by zero. For example, 500 bytes
        // over a total of 1 gives 500, which is clamped to 1 when posted.
        val total = contentLength().coerceAtLeast(1L)
        var bytesWritten = 0L
        var lastPostTime = 0L
        var lastProgress = -1f

        /** force=true 时忽略节流，用于发送完成；非有限值按 0 处理 */
        fun maybePost(p: Float, force: Boolean) {
            // NaN and infinities fail this abs test and are posted as 0.
            val pc = if (abs(p) <= Float.MAX_VALUE) p.coerceIn(0f, 1f) else 0f
            val now = SystemClock.uptimeMillis()
            val shouldPost = force ||
                throttleMs <= 0L ||
                pc >= 1f ||
                (now - lastPostTime) >= throttleMs
            if (!shouldPost) return
            lastPostTime = now
            lastProgress = pc
            main.post { onProgress(pc) }
        }

        val forwarding = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                // Throwing here aborts delegate.writeTo before these bytes reach the underlying
                // sink.
                if (shouldCancel()) throw IOException("Canceled")
                super.write(source, byteCount)
                bytesWritten += byteCount
                maybePost(bytesWritten.toFloat() / total, force = false)
            }
        }
        val bufferedForward = forwarding.buffer()
        delegate.writeTo(bufferedForward)
        // delegate 往 forwarding 写入时，缓冲区内仍可能有尾部字节未触发到 write()，需 flush 才能走完 ForwardingSink 到底层
        bufferedForward.flush()
        // 写完后再结算一次最终进度，与上次回报不同时强制回报
        val tail = (bytesWritten.toFloat() / total).coerceIn(0f, 1f)
        // For a 1000-byte body whose last write already posted 1f, nothing is posted again.
        if (tail != lastProgress) {
            maybePost(tail, force = true)
        }
    }
}
