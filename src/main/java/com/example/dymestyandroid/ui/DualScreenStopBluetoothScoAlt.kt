/*
 * Matches DualScreenStopBluetoothSco exactly: a suspending CoroutineScope function that ignores
 * its scope and calls BluetoothScoController.stopHard with the held context.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.audio.BluetoothScoController
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
private class DualScreenStopBluetoothScoAlt(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        BluetoothScoController.stopHard(context)
    }
}
