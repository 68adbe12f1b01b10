/*
 * Disposable result whose dispose does nothing; there is nothing to release.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

class ProfileTabDisposeEffectB : DisposableEffectResult {
    override fun dispose() {
    }
}
