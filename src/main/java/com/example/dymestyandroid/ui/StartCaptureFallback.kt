/*
 * Tells the streamer that listening is off, then reports failure through onResult, but only if no
 * result was reported earlier through the shared flag.
 */
package com.example.dymestyandroid.ui

import kotlin.jvm.internal.Ref

internal suspend fun startCaptureFallback(
    streamer: MicStreamer,
    resultReported: Ref.BooleanRef,
    onResult: ((Boolean) -> Unit)?
) {
    // Runs whether or not a result was already reported.
    streamer.onListeningMain(false)
    // 只在尚未回報結果時才回報失敗
    if (!resultReported.element) {
        // A null callback skips the report entirely.
        onResult?.invoke(false)
    }
}
