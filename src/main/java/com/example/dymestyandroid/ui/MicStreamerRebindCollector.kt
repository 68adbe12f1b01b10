/*
 * Copies each emitted Boolean into the streamer's _isPcmTransport value, so the latest emission
 * overwrites earlier ones.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RebindCollector(private val streamer: MicStreamer) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        streamer._isPcmTransport.value = value
    }
}
