/*
 * Ties the floating AI chat overlay to a Compose disposable effect, hiding it on dispose.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.service.FloatingAiChatOverlay

/** 销毁时隐藏 AI 聊天悬浮窗。 */
internal class AiChatOverlayDisposable : DisposableEffectResult {
    override fun dispose() {
        FloatingAiChatOverlay.hide()
    }
}
