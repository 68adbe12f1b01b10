/*
 * Marks the socket down and also reports an unexpected disconnect unless the constructor's
 * intentional flag is true.
 */
package com.example.dymestyandroid.ui

private class FailureNotifier(
    private val streamer: MicStreamer,
    private val intentional: Boolean
) {
    suspend operator fun invoke() {
        streamer.onWsStateMain(false)
        if (!intentional) {
            streamer.onWsUnexpectedDisconnectMain()
        }
    }
}
