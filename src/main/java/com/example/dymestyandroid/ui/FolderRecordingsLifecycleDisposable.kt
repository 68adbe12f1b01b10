/*
 * Removes the lifecycle observer when the effect leaves composition. After that the observer stops
 * receiving events and is no longer held by the lifecycle.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffect 的 onDispose：移除生命周期观察者。 */
internal class FolderRecordingsLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
