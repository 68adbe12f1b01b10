/*
 * Compose effect cleanup that detaches a lifecycle observer from the lifecycle of the owner it was
 * given.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BluetoothRuntimePermissionDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        owner.lifecycle.removeObserver(observer)
    }
}
