/*
 * Disposal result for effects that have nothing to release.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

class ScheduleScreenDisposableEmpty : DisposableEffectResult {
    override fun dispose() {}
}
