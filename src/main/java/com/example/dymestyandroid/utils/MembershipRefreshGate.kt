/*
 * Lets callers that overlap share one suspend fetch of UserRecordTimeData. refresh decides under
 * the mutex whether to join the pending deferred, skip for debounce, or start a new call. It then
 * acts outside the lock, so the fetch never holds it. The caller that starts the fetch completes
 * the shared deferred and clears inFlight when done.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Dedupes getUserRecordTime network calls: concurrent callers join the call in flight,
 * and calls shortly after a successful fetch are skipped unless forced.
 */
object MembershipRefreshGate {

    private const val TAG = "MembershipRefreshGate"
    private const val DEFAULT_DEBOUNCE_MS = 2000L

    private val mutex = Mutex()
    /**
     * Set only after a non-null result; at zero, the elapsed time is huge, so the first call
     * passes the debounce check.
     */
    private var lastSuccessAt: Long = 0
    /**
     * Set before the starting caller runs block and cleared in its finally; joining callers await
     * this deferred.
     */
    private var inFlight: CompletableDeferred<UserRecordTimeData?>? = null

    data class Outcome(
        val data: UserRecordTimeData? = null,
        val skipped: Boolean = false,
        val reason: SkipReason? = null,
        /** Whether this invocation performed a network fetch. */
        val networkCalled: Boolean = false,
    )

    enum class SkipReason {
        DEBOUNCE,
        JOINED_IN_FLIGHT,
    }

    suspend fun refresh(
        force: Boolean = false,
        debounceMs: Long = DEFAULT_DEBOUNCE_MS,
        block: suspend () -> UserRecordTimeData?,
    ): Outcome {
        val action = mutex.withLock {
            when {
                // Joining is checked before force, so a forced call made during a fetch shares it
                // instead of starting a second one.
                inFlight != null -> {
                    Timber.tag(TAG).d("join in-flight getUserRecordTime")
                    Action.Join(inFlight!!)
                }
                // With the default 2000 ms, a success 1500 ms ago skips, while one 2500 ms ago
                // starts a new call.
                !force && System.currentTimeMillis() - lastSuccessAt < debounceMs -> {
                    Timber.tag(TAG).d("%s", "skipped debounce (${System.currentTimeMillis() - lastSuccessAt}ms since last success)")
                    Action.Skip
                }
                else -> {
                    val deferred = CompletableDeferred<UserRecordTimeData?>()
                    inFlight = deferred
                    Action.Start(deferred)
                }
            }
        }

        return when (action) {
            is Action.Skip -> {
                Outcome(skipped = true, reason = SkipReason.DEBOUNCE)
            }
            is Action.Join -> {
                // If block threw, await rethrows, and runCatching turns that into null data for
                // joining callers.
                val data = runCatching { action.deferred.await() }.getOrNull()
                Outcome(data = data, skipped = true, reason = SkipReason.JOINED_IN_FLIGHT)
            }
            is Action.Start -> {
                val deferred = action.deferred
                try {
                    Timber.tag(TAG).d("start getUserRecordTime network call")
                    val data = block()
                    deferred.complete(data)
                    // A null result still wakes joining callers but starts no debounce window, so
                    // the next caller retries.
                    if (data != null) {
                        mutex.withLock {
                            lastSuccessAt = System.currentTimeMillis()
                        }
                    }
                    Outcome(data = data, networkCalled = true)
                } catch (e: Exception) {
                    deferred.completeExceptionally(e)
                    // Only the starting caller sees the exception, and lastSuccessAt stays
                    // unchanged.
                    throw e
                } finally {
                    withContext(NonCancellable) {
                        mutex.withLock {
                            if (inFlight === deferred) {
                                inFlight = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * [refresh] for callers that hand in the raw response: only a 200 response counts as data.
     */
    suspend fun <T : UserRecordTimeData?> refreshTimeOverview(
        force: Boolean = false,
        block: suspend () -> ApiResponse<T>,
    ): Outcome = refresh(force) {
        block().takeIf { it.code == 200 }?.data
    }

    /**
     * Membership overview (getUserRecordTime) through the gate. Without a signed-in user nothing
     * is requested. [byUser] marks a load the user asked for, which is never skipped by the
     * debounce (it still joins a call in flight).
     */
    suspend fun loadOverview(context: Context, byUser: Boolean = false): Outcome {
        if (UserPrefs.loadUser(context) == null) return Outcome()
        return refreshTimeOverview(force = byUser) {
            handle(ApiProvider.service.getUserRecordTime())
        }
    }

    /**
     * Carries the decision out of the locked section, so the await or block runs after the mutex
     * is released.
     */
    private sealed class Action {
        data object Skip : Action()
        data class Join(val deferred: CompletableDeferred<UserRecordTimeData?>) : Action()
        data class Start(val deferred: CompletableDeferred<UserRecordTimeData?>) : Action()
    }
}
