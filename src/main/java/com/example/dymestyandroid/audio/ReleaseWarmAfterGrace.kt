/*
 * Keeps SCO up for graceMs as a reusable warm window and then calls stopHard; cancelling the
 * coroutine during the delay skips the stop.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import kotlinx.coroutines.delay
import timber.log.Timber

private const val TAG = "BluetoothScoCtrl"

internal suspend fun releaseWarmAfterGrace(graceMs: Long, appCtx: Context) {
    Timber.tag(TAG).d("🟢 releaseWarm: SCO 进入预热保留 ${graceMs}ms，期间可复用")
    delay(graceMs)
    Timber.tag(TAG).d("🟠 releaseWarm: 预热窗口到期，stopHard SCO")
    BluetoothScoController.stopHard(appCtx)
}
