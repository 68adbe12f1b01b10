/*
 * Ends the session as user_hangup when needEnd is set, ignoring failures. It then stops the mic
 * guard under the dismiss_catch tag, but only if releaseSession is set.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager

suspend fun endAndReleaseMic(
    needEnd: Boolean,
    releaseSession: Boolean,
    ctx: Context,
    manager: RealtimeVoiceSessionManager
) {
    if (needEnd) {
        try { manager.end("user_hangup") } catch (_: Throwable) {}
    }
    if (releaseSession) stopMicGuardUnlessTranslationHandoff(ctx, "dismiss_catch")
}
