/*
 * Wraps observer removal as a disposable-effect result, so disposing the effect detaches the
 * observer from the owner's lifecycle.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private fun LifecycleObserverDisposable(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
) = object : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
