/*
 * Adapts Bluetooth SCO startup to a suspending function that takes a CoroutineScope. It ignores
 * that scope and returns the Boolean that BluetoothScoController.start reports for the stored
 * context.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.audio.BluetoothScoController
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
private class DualScreenStartBluetoothSco(
    private val context: Context
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return BluetoothScoController.start(context)
    }
}
