/*
 * Disposable result whose dispose does nothing; there is nothing to release.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

class ProfileTabDisposeEffectA : DisposableEffectResult {
    override fun dispose() {
    }
}
