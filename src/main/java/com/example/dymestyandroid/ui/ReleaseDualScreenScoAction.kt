/*
 * Releases Bluetooth SCO in one of two ways, and wraps any thrown exception in a failed Result
 * instead of letting it propagate.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.audio.BluetoothScoController

// 软释放时保留 SCO 预热；硬释放时归还租约并强制停止 SCO。
internal class ReleaseDualScreenScoAction(
    private val hard: Boolean,
    private val streamer: MicStreamer,
    private val context: Context
) {
    suspend fun run(): Result<Unit> = runCatching {
        // The soft path keeps SCO warm and leaves the streamer's lease untouched.
        if (!hard) {
            BluetoothScoController.releaseWarm(context.applicationContext)
            timber.log.Timber.tag("Audio").i("SCO 进入预热保留（停麦）")
        } else {
            // The hard path first asks the streamer to give up its SCO lease, then forces the
            // controller to stop.
            streamer.releaseScoLeaseIfHeld()
            BluetoothScoController.stopHard(context.applicationContext)
            timber.log.Timber.tag("Audio").i("已强制释放蓝牙SCO资源")
        }
    }
}
