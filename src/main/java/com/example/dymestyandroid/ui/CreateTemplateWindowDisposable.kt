/*
 * Restores the window's saved system UI visibility flags when the effect is disposed, and does
 * nothing if no window was given.
 */
package com.example.dymestyandroid.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class CreateTemplateWindowDisposable(
    private val window: Window?,
    private val prevVisibility: Int,
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null) {
            window.decorView.systemUiVisibility = prevVisibility
        }
    }
}
