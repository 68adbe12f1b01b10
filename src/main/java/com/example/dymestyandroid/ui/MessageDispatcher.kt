/*
 * Forwards the text captured at construction to the streamer's onTextMain when invoked.
 */
package com.example.dymestyandroid.ui

private class MessageDispatcher(
    private val streamer: MicStreamer,
    private val text: String
) {
    suspend operator fun invoke() {
        streamer.onTextMain(text)
    }
}
