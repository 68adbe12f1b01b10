package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.AudioUplinkClient

/**
 * 结束上行：挂起直至 [AudioUplinkClient.finish] 返回。
 * [dropUnsent] 原样传给 finish，表示是否丢弃尚未发送的数据。
 */
internal suspend fun finishUplinkStream(uplink: AudioUplinkClient, dropUnsent: Boolean) {
    // Any exception thrown by finish propagates unchanged to the caller.
    uplink.finish(dropUnsent)
}
