/*
 * Puts a saved system UI visibility value back on the window when a Compose disposable effect
 * ends.
 */
package com.example.dymestyandroid.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/** 恢复 window 可见性的 DisposableEffectResult */
internal class WindowVisibilityRestorer(
    private val window: Window?,
    private val prevVisibility: Int
) : DisposableEffectResult {
    override fun dispose() {
        // A null window or decor view makes this a no-op.
        window?.decorView?.systemUiVisibility = prevVisibility
    }
}
