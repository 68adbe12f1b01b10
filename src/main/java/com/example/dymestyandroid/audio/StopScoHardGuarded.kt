package com.example.dymestyandroid.audio

import android.content.Context
import timber.log.Timber

private const val TAG = "BluetoothScoCtrl"

/**
 * 立即硬停止 SCO；失败时记录并返回 false。
 */
suspend fun stopScoHardGuarded(context: Context): Boolean {
    // No mutex is taken here. Any Exception from stopHard, including coroutine
    // CancellationException, is caught and passed to recordCrash.
    return try {
        BluetoothScoController.stopHard(context)
        true
    } catch (e: Exception) {
        Timber.tag(TAG).e(e, "%s", "🔴 ❌ stopScoHard fatal: ${e.message}")
        BluetoothScoController.recordCrash()
        false
    }
}
