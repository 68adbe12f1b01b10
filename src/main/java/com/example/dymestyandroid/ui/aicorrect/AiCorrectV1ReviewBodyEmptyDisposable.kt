/*
 * Compose disposal result whose dispose does nothing, for effects that need no cleanup.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

/** [androidx.compose.runtime.DisposableEffect] の no-op */
internal class AiCorrectV1ReviewBodyEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
