/*
 * Marks the socket down and, unless the streamer's intentionalDisconnect flag is set, reports an
 * unexpected disconnect.
 */
package com.example.dymestyandroid.ui

private class DisconnectedNotifier(
    private val streamer: MicStreamer
) {
    suspend operator fun invoke() {
        streamer.onWsStateMain(false)
        if (!streamer.intentionalDisconnect) {
            streamer.onWsUnexpectedDisconnectMain()
        }
    }
}
