/*
 * Calls finish on one uplink client; disconnect wraps each call in a timeout.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.AudioUplinkClient

internal suspend fun finishUplinkClient(client: AudioUplinkClient) {
    client.finish()
}
