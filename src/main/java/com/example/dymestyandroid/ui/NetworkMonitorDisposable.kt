/*
 * Stops the translation network monitor when the owning Compose effect is disposed, whether the
 * composable leaves or the effect's keys change.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.network.TranslationNetworkMonitor

internal class NetworkMonitorDisposable(
  private val networkMonitor: TranslationNetworkMonitor
) : DisposableEffectResult {
  override fun dispose() {
    networkMonitor.stop()
  }
}
