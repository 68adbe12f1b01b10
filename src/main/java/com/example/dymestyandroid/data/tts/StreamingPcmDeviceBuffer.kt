/*
 * Sizes device queueing: a lookahead of at least 160 ms, and end-of-input padding frames.
 */
package com.example.dymestyandroid.data.tts

internal class StreamingPcmDeviceBuffer(sampleRateHz: Int, private val startThresholdFrames: Int) {
    val aheadFrames = maxOf(sampleRateHz * 160L / 1_000L, startThresholdFrames.toLong())
    fun trailingPaddingFrames(inputEnded: Boolean, applicationBytes: Int, speechPendingFrames: Long, deviceQueuedFrames: Long, needsPriming: Boolean): Int =
        if (needsPriming && inputEnded && applicationBytes == 0 && speechPendingFrames != 0L) (startThresholdFrames - deviceQueuedFrames).coerceAtLeast(0L).toInt() else 0
}
