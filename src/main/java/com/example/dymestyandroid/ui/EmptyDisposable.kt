/*
 * Disposable result whose dispose does nothing, for effects that need no cleanup.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
