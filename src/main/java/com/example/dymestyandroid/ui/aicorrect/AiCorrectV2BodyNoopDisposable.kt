/*
 * A Compose effect cleanup whose dispose does nothing when the effect leaves composition.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

private class AiCorrectV2BodyNoopDisposable : DisposableEffectResult { override fun dispose() { /* noop */ } }
