/*
 * On disposal of its DisposableEffect, calls stopLocalPollingOnly on the session captured at
 * construction.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

internal class AiCorrectV1ReviewBodyStopPolling(
    private val active: AiCorrectSession,
) : DisposableEffectResult {
    override fun dispose() {
        active.stopLocalPollingOnly()
    }
}
