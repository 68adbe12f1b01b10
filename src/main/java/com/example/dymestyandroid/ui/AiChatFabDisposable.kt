/*
 * Disposal result that hides the floating AI chat overlay when its effect leaves composition.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.service.FloatingAiChatOverlay

private class AiChatFabDisposable : DisposableEffectResult {
    override fun dispose() {
        FloatingAiChatOverlay.hide()
    }
}
