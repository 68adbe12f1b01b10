/*
 * Disposable result with no cleanup, for effects that register nothing needing undoing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
