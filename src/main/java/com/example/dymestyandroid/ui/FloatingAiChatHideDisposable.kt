/*
 * Hides the floating AI chat overlay when the Compose effect holding this result is disposed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.service.FloatingAiChatOverlay

class FloatingAiChatHideDisposable : DisposableEffectResult {
    override fun dispose() {
        FloatingAiChatOverlay.hide()
    }
}
