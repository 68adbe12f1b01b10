/*
 * Tracks streaming playback through prebuffering, playing, rebuffering and draining states from
 * polled buffer levels at two bytes per frame, counting underruns; once played it stays there.
 */
package com.example.dymestyandroid.data.tts

internal class StreamingPcmPlayback(private val sampleRateHz: Int) {
    enum class State { PREBUFFERING, PLAYING, REBUFFERING, DRAINING, PLAYED }
    var state = State.PREBUFFERING
        private set
    var underruns = 0
        private set

    fun update(applicationBytes: Int, deviceFrames: Long, inputEnded: Boolean): State {
        require(applicationBytes >= 0 && deviceFrames >= 0)
        val availableBytes = applicationBytes + deviceFrames * 2
        // Buffered audio in whole ms, e.g. 8000 bytes at 16000 Hz gives 250 ms.
        val availableMs = availableBytes * 1_000 / (sampleRateHz * 2)
        when (state) {
            State.PREBUFFERING, State.REBUFFERING -> {
        if (state == State.REBUFFERING && inputEnded && applicationBytes == 0 && deviceFrames == 0L) return State.PLAYED.also { state = it }
                // Rebuffering waits for 600 ms versus 400 ms at first start; ended input starts
                // with any data.
                val threshold = if (state == State.REBUFFERING) 600 else 400
                if (availableMs >= threshold || (inputEnded && availableBytes > 0)) state = if (inputEnded) State.DRAINING else State.PLAYING
            }
            State.PLAYING, State.DRAINING -> when {
                inputEnded -> state = if (applicationBytes == 0 && deviceFrames == 0L) State.PLAYED else State.DRAINING
                // Both buffers empty while input continues counts as an underrun.
                applicationBytes == 0 && deviceFrames == 0L -> { state = State.REBUFFERING; underruns++ }
            }
            State.PLAYED -> Unit
        }
        return state
    }
}
