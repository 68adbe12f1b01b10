/*
 * Marks the socket down and reports an unexpected disconnect when streamer.intentionalDisconnect
 * is false at call time.
 */
package com.example.dymestyandroid.ui

private class ConnectFinishedNotifier(
    private val streamer: MicStreamer
) {
    suspend operator fun invoke() {
        streamer.onWsStateMain(false)
        if (!streamer.intentionalDisconnect) {
            streamer.onWsUnexpectedDisconnectMain()
        }
    }
}
