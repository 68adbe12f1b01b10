/*
 * Ties the translation network monitor to a Compose effect's lifetime, so that disposing the
 * effect stops monitoring.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.network.TranslationNetworkMonitor

/**
 * 释放时停止翻译通道网络监听。
 */
class DualScreenNetworkDisposable(
    private val networkMonitor: TranslationNetworkMonitor
) : DisposableEffectResult {
    override fun dispose() {
        networkMonitor.stop()
    }
}
