/*
 * The coroutine Mutex is not reentrant, so calling this while already holding it suspends forever.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * 在 [BluetoothScoController.mutex] 保护下调用 [BluetoothScoController.stopHardLocked]。
 */
internal suspend fun stopHardGuarded(context: Context) {
    BluetoothScoController.mutex.withLock {
        BluetoothScoController.stopHardLocked(context)
    }
}
