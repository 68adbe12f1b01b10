/*
 * Cleanup handle for a DisposableEffect that removes the given observer from the owner's lifecycle
 * when the effect is disposed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class EnsureLocationPermissionOnResumeDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
