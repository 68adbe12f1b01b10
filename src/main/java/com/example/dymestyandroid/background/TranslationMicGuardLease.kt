/*
 * A handle for one counted reference held for translation; its first release returns that
 * reference through applyReleaseResult.
 */
package com.example.dymestyandroid.background

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Lease для переводного режима: держит FGS-ref до первого вызова [release].
 */
class TranslationMicGuardLease internal constructor() {
    private val released = AtomicBoolean(false)

    fun release(context: Context, reason: String) {
        // Later calls only log, so the reference is never released twice.
        if (!released.compareAndSet(false, true)) {
            Timber.tag("MicGuardExt").d("translation lease already released reason=%s", reason)
            return
        }
        val result = guardState.release()
        applyReleaseResult(context.applicationContext, result, translationOwner = true, reason = reason)
    }
}
