/*
 * Forwards each received binary socket message to the streamer's onBinaryMain handler.
 */
package com.example.dymestyandroid.ui

import okio.ByteString

internal suspend fun MicStreamer.connectOnMessage(bytes: ByteString) {
    onBinaryMain(bytes)
}
