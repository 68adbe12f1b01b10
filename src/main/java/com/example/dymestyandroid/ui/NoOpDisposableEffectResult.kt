package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

/** Dispose result that does nothing. */
class NoOpDisposableEffectResult : DisposableEffectResult {
    /**
     * For effects that register nothing and have nothing to release.
     */
    override fun dispose() = Unit
}
