/*
 * Reports the socket state as down to the streamer when invoked.
 */
package com.example.dymestyandroid.ui

private class WsStateFalseNotifier(private val streamer: MicStreamer) {
    suspend operator fun invoke() {
        streamer.onWsStateMain(false)
    }
}
