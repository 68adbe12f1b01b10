/*
 * Watches every uplink client's codec state and tells the streamer whether all uplinks are on PCM.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.AudioUplinkCodec
import kotlinx.coroutines.flow.combine

// 汇总所有上行的 codecState：全部为 PCM 时为 true。
internal class RebindCodecAggregation(
    private val clients: List<AudioUplinkClient>,
    private val streamer: MicStreamer
) {
    suspend fun run() {
        val uplinks = clients.map { it.codecState }
        // Nothing is reported until each flow has emitted once; then states [PCM, PCM] give true
        // and [PCM, other] give false.
        combine(uplinks) { states -> states.all { it == AudioUplinkCodec.PCM } }
            .collect { allPcm -> streamer.reportCodec(allPcm) }
    }
}
