/*
 * Disposal result with an empty dispose, returned where a DisposableEffect needs no cleanup.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

/** 何もしない [androidx.compose.runtime.DisposableEffect] の no-op */
class AiCorrectV2ReviewBodyEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
