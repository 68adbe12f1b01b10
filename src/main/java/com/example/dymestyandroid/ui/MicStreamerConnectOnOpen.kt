/*
 * Reports an opened socket to the streamer by calling onWsStateMain with true.
 */
package com.example.dymestyandroid.ui

internal suspend fun MicStreamer.connectOnOpen() {
    onWsStateMain(true)
}
