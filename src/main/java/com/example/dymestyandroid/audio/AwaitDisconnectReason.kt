/*
 * Polls every 25 ms until the disconnect deferred completes. On Android 12 (S) or later it returns
 * "device" as soon as the communication device is no longer SCO, and otherwise it returns
 * "broadcast" once the deferred is done.
 */
package com.example.dymestyandroid.audio

import android.media.AudioManager
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * 等待 SCO 断开并返回原因：
 *
 *  - SCO 断开广播到达 →"broadcast"
 *  - 通信设备已不是 SCO（Android 12+）→"device"
 */
internal suspend fun awaitDisconnectReason(
    disconnected: CompletableDeferred<Unit>,
    am: AudioManager,
): String {
    while (!disconnected.isCompleted) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.S &&
            !BluetoothScoController.commDeviceIsSco(am)) return "device"
        delay(25)
    }
    return "broadcast"
}
