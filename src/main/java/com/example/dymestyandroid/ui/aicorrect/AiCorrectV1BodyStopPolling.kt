/*
 * A Compose effect cleanup that, when disposed, halts the given session's local polling through
 * stopLocalPollingOnly.
 */
package com.example.dymestyandroid.ui.aicorrect

import androidx.compose.runtime.DisposableEffectResult

/**
 * Holds the session whose polling is halted on disposal.
 */
private class AiCorrectV1BodyStopPolling(private val active: AiCorrectSession) : DisposableEffectResult {
    override fun dispose() {
        // Screen teardown: stop local polling only.
        active.stopLocalPollingOnly()
    }
}
