/*
 * Reports the socket state as up to the streamer when invoked.
 */
package com.example.dymestyandroid.ui

private class WsStateTrueNotifier(private val streamer: MicStreamer) {
    suspend operator fun invoke() {
        streamer.onWsStateMain(true)
    }
}
