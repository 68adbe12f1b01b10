/*
 * Thread-safe state behind the mic guard: a reference count plus at most one pending translation
 * handoff token. The extension functions read these results to decide whether to start or stop the
 * service, while a handoff keeps one counted reference reserved until the handoff is consumed or
 * cancelled.
 */
package com.example.dymestyandroid.background

internal class MicGuardLeaseState {
    data class AcquireResult(
        val shouldStartService: Boolean,
        val refCount: Int,
    )

    data class ReleaseResult(
        val shouldStopService: Boolean,
        val refCount: Int,
    )

    private var references = 0
    private var nextHandoffToken = 1L
    /**
     * 0 means no handoff is pending; tokens start at 1, so they never collide with it.
     */
    private var pendingTranslationHandoffToken = 0L

    @Synchronized
    fun acquire(): AcquireResult {
        references += 1
        return AcquireResult(
            shouldStartService = references == 1,
            refCount = references,
        )
    }

    @Synchronized
    fun release(): ReleaseResult {
        // An extra release leaves the count at 0 rather than negative and does not request a stop.
        if (references == 0) return ReleaseResult(shouldStopService = false, refCount = 0)
        references -= 1
        return ReleaseResult(
            shouldStopService = references == 0,
            refCount = references,
        )
    }

    @Synchronized
    fun beginTranslationHandoff(serviceReady: Boolean): Long? {
        if (!serviceReady || references <= 0 || pendingTranslationHandoffToken != 0L) {
            return null
        }
        // Tokens only increase, so an old token can never match a later reservation.
        val token = nextHandoffToken++
        pendingTranslationHandoffToken = token
        return token
    }

    @Synchronized
    fun consumeTranslationHandoff(token: Long): Boolean {
        if (token <= 0L || pendingTranslationHandoffToken != token) return false
        pendingTranslationHandoffToken = 0L
        // The pending token is cleared even when the count is 0, and the caller then gets false.
        return references > 0
    }

    @Synchronized
    fun cancelTranslationHandoff(token: Long): ReleaseResult? {
        if (token <= 0L || pendingTranslationHandoffToken != token) return null
        pendingTranslationHandoffToken = 0L
        // Cancelling gives back the reserved reference with a single release.
        return release()
    }

    @Synchronized
    fun refCount(): Int = references

    @Synchronized
    fun pendingTranslationHandoffToken(): Long? =
        pendingTranslationHandoffToken.takeIf { it > 0L }
}
