package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.background.stopMicGuard
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Ends the voice session when the user leaves the call page. Runs in a non-cancellable context
 * so the teardown completes even if the waiting coroutine is cancelled; failures are ignored.
 */
internal suspend fun endCallOnPageClose(
    manager: RealtimeVoiceSessionManager,
    context: Context,
) {
    withContext(NonCancellable) {
        // Each step has its own runCatching, so an exception from ending the session still lets
        // the mic guard stop.
        runCatching { manager.end("page_closed") }
        runCatching { context.stopMicGuard() }
    }
}
