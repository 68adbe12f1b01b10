/*
 * Waits 800 ms, then asks ProcessUtils whether the ble_bridge process is running and writes the
 * answer into bleBridgeAlive; being a suspend function, it must run in a coroutine.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.utils.ProcessUtils
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * 在短延迟后复查 ble_bridge 进程存活，并更新 UI 状态。
 */
suspend fun recheckBleBridgeAlive(
    context: Context,
    bleBridgeAlive: MutableState<Boolean>
) {
    delay(800) // 0.8s 后再查一次
    val alive = ProcessUtils.isBleBridgeRunning(context)
    bleBridgeAlive.value = alive
    Timber.tag("HomeTab").d("🔁 recheck ble_bridge alive = $alive")
}
