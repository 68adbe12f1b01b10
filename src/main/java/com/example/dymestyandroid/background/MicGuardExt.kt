/*
 * Reference-counts users of the microphone and drives VoiceSessionService from that count: the
 * service starts when the count goes from 0 to 1 and stops when it returns to 0.
 * startMicGuard/stopMicGuard and TranslationMicGuardLease all change the one shared guardState and
 * route releases through applyReleaseResult. A translation handoff reserves an existing reference
 * under a token, so translation can take it over without a stop/start. The token is then consumed
 * by acquireTranslationMicGuardLease, cancelled explicitly, or released by a timer on
 * handoffScope, and each of these paths closes TranslationMicGuardHandoffGate.
 */
package com.example.dymestyandroid.background

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.dymestyandroid.assistant.TranslationMicGuardHandoffGate
import com.example.dymestyandroid.service.VoiceSessionService
import com.example.dymestyandroid.utils.AppVisibility
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

private const val TAG = "MicGuardExt"
/**
 * After this delay a handoff that is still pending is cancelled and its reserved reference is
 * released.
 */
private const val TRANSLATION_HANDOFF_TIMEOUT_MS = 15_000L

/**
 * This single counter is shared by every function here and by TranslationMicGuardLease; its
 * methods are synchronized, so calls from any thread see one count.
 */
internal val guardState = MicGuardLeaseState()
/**
 * SupervisorJob keeps one failed timeout coroutine from cancelling the others; nothing cancels
 * this scope, so a timer runs even after its caller is gone.
 */
private val handoffScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

fun Context.startMicGuard() {
    // The reference is counted even when the service is already running; only the holder that
    // makes refCount 1 starts the service.
    val result = guardState.acquire()
    if (!result.shouldStartService) {
        Timber.tag(TAG).d("startMicGuard ref=%d (already running)", result.refCount)
        return
    }
    try {
        VoiceSessionService.start(this)
    } catch (t: Throwable) {
        // Undo the increment so that a failed start leaves no reference that nobody will release,
        // e.g. ref 1 back to 0.
        guardState.release()
        Timber.tag(TAG).e(t, "startMicGuard failed")
    }
}

fun Context.stopMicGuard() {
    // While a handoff is open, the release of the last reference is skipped rather than deferred.
    // The count keeps the reference that the handoff reserved for translation; other holders still release.
    if (TranslationMicGuardHandoffGate.inProgress && guardState.refCount() <= 1) {
        Timber.tag(TAG).w("stopMicGuard suppressed: translation mic handoff in progress")
        return
    }
    val result = guardState.release()
    applyReleaseResult(applicationContext, result, translationOwner = false, reason = "legacy_stop")
}

/**
 * Reserves the current foreground-service reference for a translation handoff.
 * The reservation is released after [TRANSLATION_HANDOFF_TIMEOUT_MS] unless it is consumed or cancelled.
 *
 * @return non-null token when the session service is running and a handoff slot was reserved.
 */
fun Context.beginTranslationMicGuardHandoff(): Long? {
    // The timeout coroutine below uses the application context rather than the receiver.
    val app = applicationContext
    // A token is issued only if the service is foreground ready, at least one reference exists and
    // no other handoff is pending; the count is not incremented, because the token reuses a
    // reference that is already held.
    val token = guardState.beginTranslationHandoff(VoiceSessionService.isForegroundReady())
    if (token == null) {
        Timber.tag(TAG).w(
            "translation handoff unavailable ref=%d foregroundReady=%s",
            guardState.refCount(),
            VoiceSessionService.isForegroundReady(),
        )
        return null
    }
    // The gate opens only once a token exists; every later path that clears that token calls
    // complete on it.
    TranslationMicGuardHandoffGate.begin()
    Timber.tag(TAG).i("translation handoff reserved token=%d ref=%d", token, guardState.refCount())
    handoffScope.launch {
        delay(TRANSLATION_HANDOFF_TIMEOUT_MS)
        // If the token was already consumed or cancelled, e.g. consumed after 4 s, this returns
        // null and the timer ends without releasing anything.
        val result = guardState.cancelTranslationHandoff(token) ?: return@launch
        Timber.tag(TAG).w("translation handoff expired token=%d", token)
        TranslationMicGuardHandoffGate.complete("translation_handoff_timeout")
        applyReleaseResult(app, result, translationOwner = false, reason = "translation_handoff_timeout")
    }
    return token
}

fun Context.cancelTranslationMicGuardHandoff(token: Long, reason: String) {
    // Null when this token is not the pending one (already consumed, cancelled or expired), so a
    // repeated or late cancel does nothing.
    val result = guardState.cancelTranslationHandoff(token) ?: return
    Timber.tag(TAG).w("translation handoff cancelled token=%d reason=%s", token, reason)
    TranslationMicGuardHandoffGate.complete(reason)
    applyReleaseResult(applicationContext, result, translationOwner = false, reason = reason)
}

/**
 * Поднимаем foreground-сервис для микрофона.
 * Возвращаем лизинг, который обязан закрыть ([TranslationMicGuardLease.release]),
 * или null, если сервис не стал готов.
 *
 * @param handoffToken token from [beginTranslationMicGuardHandoff] to reuse the reserved reference.
 */
suspend fun Context.acquireTranslationMicGuardLease(handoffToken: Long? = null): TranslationMicGuardLease? {
    val context = applicationContext
    if (handoffToken != null) {
        // On success the reserved reference passes to the returned lease with no new acquire, so
        // the lease's later release balances it.
        if (guardState.consumeTranslationHandoff(handoffToken)) {
            if (VoiceSessionService.isForegroundReady()) {
                Timber.tag(TAG).i("translation handoff consumed token=%d ref=%d", handoffToken, guardState.refCount())
                TranslationMicGuardHandoffGate.complete("handoff_consumed")
                return TranslationMicGuardLease()
            }
            Timber.tag(TAG).w("translation handoff lost foreground readiness token=%d", handoffToken)
            TranslationMicGuardHandoffGate.complete("handoff_not_ready")
            // The reserved reference will not be used, so it is released here; execution then
            // falls through to a fresh acquire.
            applyReleaseResult(context, guardState.release(), translationOwner = false, reason = "translation_handoff_not_ready")
        } else {
            Timber.tag(TAG).w("translation handoff token not pending token=%d", handoffToken)
            TranslationMicGuardHandoffGate.complete("handoff_token_miss")
        }
    }

    // The wait comes before the acquire, so if it is cancelled the count is left untouched.
    awaitProcessForegroundForMicPromote()
    // This result is used only for logging: startAndAwaitReady runs whether or not this holder is
    // the first.
    val result = guardState.acquire()
    val ready = try {
        VoiceSessionService.startAndAwaitReady(context)
    } catch (t: Throwable) {
        // Releasing before rethrowing keeps a failure or cancellation from leaking the reference
        // just acquired.
        applyReleaseResult(context, guardState.release(), translationOwner = false, reason = "translation_fgs_not_ready")
        throw t
    }
    if (!ready) {
        Timber.tag(TAG).e("translation lease acquire failed ref=%d; rolling back", result.refCount)
        applyReleaseResult(context, guardState.release(), translationOwner = false, reason = "translation_fgs_not_ready")
        return null
    }
    Timber.tag(TAG).i("translation lease acquired ref=%d", result.refCount)
    return TranslationMicGuardLease()
}

/**
 * Suspends until the process is in the foreground before the microphone foreground service is promoted.
 */
private suspend fun awaitProcessForegroundForMicPromote() {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    // Either signal counts as foreground, and then the function returns without suspending.
    if (AppVisibility.isForeground() || lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        return
    }
    Timber.tag(TAG).i("wait for process foreground before microphone FGS promote")
    suspendCancellableCoroutine<Unit> { cont ->
        val resumed = AtomicBoolean(false)
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                resumeOnce(resumed, cont)
            }
        }
        lifecycle.addObserver(observer)
        // On cancellation the observer is detached, so the lifecycle stops holding it.
        cont.invokeOnCancellation {
            lifecycle.removeObserver(observer)
        }
        // Raced with an onStart between state check and addObserver (rare).
        if (AppVisibility.isForeground() || lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            lifecycle.removeObserver(observer)
            resumeOnce(resumed, cont)
        }
    }
}

private fun resumeOnce(ab: AtomicBoolean, continuation: CancellableContinuation<Unit>) {
    // compareAndSet lets only the first caller through, and isActive skips a continuation that was
    // already cancelled.
    if (ab.compareAndSet(false, true) && continuation.isActive) {
        continuation.resume(Unit)
    }
}

/**
 * Maps a counter result to service actions in three cases: this release took the count to 0, so
 * stop; references remain, so keep running (and, for a translation owner, call showVoice); or the
 * count was already 0, so stop only if the service is still foreground ready.
 */
internal fun applyReleaseResult(
    context: Context,
    result: MicGuardLeaseState.ReleaseResult,
    translationOwner: Boolean,
    reason: String,
) {
    if (result.shouldStopService) {
        // A failure while stopping is logged and not thrown to the releasing caller.
        runCatching { VoiceSessionService.stop(context) }
            .onFailure { Timber.tag(TAG).w(it, "stopMicGuard failed reason=%s", reason) }
        return
    }
    if (result.refCount > 0) {
        // Only TranslationMicGuardLease.release passes translationOwner = true.
        if (translationOwner) VoiceSessionService.showVoice(context)
        Timber.tag(TAG).d("stopMicGuard ref=%d (keep running) reason=%s", result.refCount, reason)
        return
    }
    // This case is reached when release found the count already at 0, e.g. an extra stopMicGuard.
    if (VoiceSessionService.isForegroundReady()) {
        Timber.tag(TAG).w("stopMicGuard ref=0 but service ready; stopping stale service reason=%s", reason)
        VoiceSessionService.stop(context)
    } else {
        Timber.tag(TAG).d("stopMicGuard ignored ref=0 reason=%s", reason)
    }
}

/* =========================
 * Синонимы для читаемости
 * ========================= */
fun Context.startMicCapture() = startMicGuard()
fun Context.stopMicCapture()  = stopMicGuard()
