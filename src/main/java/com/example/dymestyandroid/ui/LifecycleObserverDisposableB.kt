/*
 * Detaches the lifecycle observer on effect disposal, so a recomposed or departed screen leaves no
 * observer attached to the owner's lifecycle.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposableB(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
