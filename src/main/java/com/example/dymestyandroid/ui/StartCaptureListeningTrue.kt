/*
 * Tells the streamer that listening is on, reports success, then sets the shared flag so that
 * startCaptureFallback will not also report failure.
 */
package com.example.dymestyandroid.ui

import kotlin.jvm.internal.Ref

internal suspend fun startCaptureListeningTrue(
    streamer: MicStreamer,
    onResult: ((Boolean) -> Unit)?,
    resultReported: Ref.BooleanRef
) {
    streamer.onListeningMain(true)
    onResult?.invoke(true)
    // Set even when onResult is null, so a later fallback stays silent.
    resultReported.element = true
}
