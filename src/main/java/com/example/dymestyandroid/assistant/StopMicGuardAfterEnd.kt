package com.example.dymestyandroid.assistant

import android.content.Context

import com.example.dymestyandroid.background.stopMicGuard

import timber.log.Timber

/**
 * Ends the session before touching the mic guard. Errors from either step are swallowed, so a
 * failed end does not stop the handoff check or the stop.
 */
internal suspend fun stopMicGuardAfterEnd(vm: IntelligentAssistantVM, context: Context) {
    try {
        vm.endSessionHardAndJoin()
    } catch (_: Throwable) {
    }
    // Leave the mic guard running while a translation mic handoff is in progress.
    if (TranslationMicGuardHandoffGate.inProgress) {
        Timber.tag("RennorioVoice").i("🟤 DisposableEffect: skip stopMicGuard (translation mic handoff)")
        return
    }
    try {
        context.stopMicGuard()
    } catch (_: Throwable) {
    }
}
