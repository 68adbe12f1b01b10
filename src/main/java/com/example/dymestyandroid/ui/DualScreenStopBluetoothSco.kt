/*
 * Adapts a hard Bluetooth SCO stop to a suspending function that takes a CoroutineScope. The scope
 * goes unused, and BluetoothScoController.stopHard receives the stored context.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.audio.BluetoothScoController
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
private class DualScreenStopBluetoothSco(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        BluetoothScoController.stopHard(context)
    }
}
