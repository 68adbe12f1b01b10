/*
 * Compose disposal result whose dispose performs no work at all.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

class AiCorrectV2ReviewBodyNoopDisposable : DisposableEffectResult {
    override fun dispose() {}
}
