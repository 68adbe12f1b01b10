/*
 * Only tells the streamer that listening is off; it reports no result.
 */
package com.example.dymestyandroid.ui

internal suspend fun startCaptureListeningFalse(streamer: MicStreamer) {
    streamer.onListeningMain(false)
}
