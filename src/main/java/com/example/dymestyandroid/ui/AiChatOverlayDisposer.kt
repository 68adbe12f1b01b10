/*
 * Compose disposal result that hides the floating AI chat overlay when disposed.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.service.FloatingAiChatOverlay

class AiChatOverlayDisposer() : DisposableEffectResult {
    override fun dispose() {
        FloatingAiChatOverlay.hide()
    }
}
