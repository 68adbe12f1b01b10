/*
 * Disposes a Compose effect by detaching the given lifecycle observer from its owner, then
 * reporting the summary identified by opId as no longer in the window.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 与 DisposableEffect 绑定；销毁时摘除生命周期观察者，并将该摘要标记为不在窗口内。
 */
internal class RecordDetailLeaveObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val opId: String,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        reportSummaryWindow(opId, false)
    }
}
