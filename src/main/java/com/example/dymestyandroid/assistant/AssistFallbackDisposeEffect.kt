/*
 * Cleans up when the Compose effect leaves composition. It always tries to unregister the
 * disconnect receiver first. It then decides whether to tear the session down: it skips that when
 * a dismiss teardown is already running, or when the context is an Activity that is neither
 * finishing nor destroyed.
 */
package com.example.dymestyandroid.assistant

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.dymestyandroid.RennorioApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import timber.log.Timber

class AssistFallbackDisposeEffect(
    private val ctx: Context,
    private val disconnectReceiver: DisconnectReceiver,
    private val vm: IntelligentAssistantVM
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // exception is swallowed so the teardown decision below still runs.
            ctx.unregisterReceiver(disconnectReceiver)
        } catch (_: Exception) {}
        val activity = ctx as? Activity
        // An ongoing dismiss does its own teardown, so returning here keeps endSessionHard from
        // running a second time.
        val isEnding = AssistFallbackActivity.dismissTeardownInFlight
        if (isEnding) {
            Timber.tag("RennorioVoice").d("🟤 DisposableEffect: dismiss 已在收束，跳过 endSessionHard")
            return
        }
        // A context that is not an Activity gives null here, so shouldSkip is false and the
        // session is torn down.
        val shouldSkip = activity != null && !activity.isFinishing && !activity.isDestroyed
        if (!shouldSkip) {
            Timber.tag("RennorioVoice").d("🟤 DisposableEffect: Activity 销毁，endSessionHard 后再 stopMicGuard")
            // NonCancellable on the application scope lets both steps finish after the composition
            // is gone. Each step swallows its own failure, so the mic guard stop still runs if
            // endSessionHard throws.
            RennorioApplication.appScope.launch(NonCancellable + Dispatchers.IO) {
                try {
                    vm.endSessionHard(reason = "assist fallback dispose teardown")
                } catch (_: Throwable) {}
                try {
                    stopMicGuardUnlessTranslationHandoff(ctx, "assist_dispose")
                } catch (_: Throwable) {}
            }
        } else {
            Timber.tag("RennorioVoice").d("🟤 DisposableEffect: 跳过 endSessionHard（非 Activity 销毁）")
        }
    }
}
