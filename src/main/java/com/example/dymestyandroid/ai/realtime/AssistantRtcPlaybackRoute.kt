/*
 * Tracks whether all four conditions for assistant RTC playback hold. Each setter replaces the
 * immutable State under the object lock, and isReady reads the volatile snapshot without locking.
 */
package com.example.dymestyandroid.ai.realtime

class AssistantRtcPlaybackRoute {

    private data class State(
        val glassesConnected: Boolean = false,
        val joined: Boolean = false,
        val hfpConfirmed: Boolean = false,
        val outputDisconnected: Boolean = false,
    )

    @Volatile
    private var state = State()

    @Synchronized
    fun setGlassesConnected(connected: Boolean) {
        /**
         * Disconnecting the glasses also clears the HFP confirmation, so a reconnect needs a fresh
         * onRtcRoute(true).
         */
        state = state.copy(
            glassesConnected = connected,
            hfpConfirmed = state.hfpConfirmed && connected,
        )
    }

    @Synchronized
    fun setJoined(joined: Boolean) {
        state = state.copy(joined = joined)
    }

    @Synchronized
    fun onRtcRoute(hfp: Boolean) {
        state = state.copy(
            hfpConfirmed = hfp,
            outputDisconnected = false,
        )
    }

    @Synchronized
    fun onSystemConnection(connected: Boolean, initialSticky: Boolean = false) {
        // An initial sticky report changes no state.
        if (initialSticky) return
        state = state.copy(outputDisconnected = !connected)
    }

    fun isReady(): Boolean =
        state.run {
            glassesConnected &&
                joined &&
                hfpConfirmed &&
                !outputDisconnected
        }
}
