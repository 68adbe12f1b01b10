/*
 * Switches to the main dispatcher, running at once if already there, and passes the raw text to
 * onTextMain.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class TextDispatcher(
    private val streamer: MicStreamer
) {
    suspend operator fun invoke(raw: String) {
        withContext(Dispatchers.Main.immediate) {
            streamer.onTextMain(raw)
        }
    }
}
