package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.utils.ProcessUtils
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Waits 800 ms, then overwrites the flag with the current result, whether true or false.
 */
internal suspend fun recheckBleBridgeAlive(context: Context, bleBridgeAlive: MutableState<Boolean>) {
    delay(800)
    val stillAlive = ProcessUtils.isBleBridgeRunning(context)
    bleBridgeAlive.value = stillAlive
    Timber.tag("HomeTab").d("🔁 recheck ble_bridge alive = $stillAlive")
}
