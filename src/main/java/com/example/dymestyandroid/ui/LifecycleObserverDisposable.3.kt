/*
 * Unregisters a lifecycle observer from its owner when the Compose effect is disposed, so that
 * observer receives no further lifecycle events. The owner passed in must be the one the observer
 * was added to.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
