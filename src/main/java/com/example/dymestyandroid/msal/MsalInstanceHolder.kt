/*
 * Creates one MSAL single-account client per process and hands it to callers through callbacks or
 * a suspend function. initializeIfNeeded queues each callback under lock and starts creation only
 * for the first caller. dispatchResult or dispatchFailure then drains the queue and invokes the
 * callbacks after the lock is released. A failure sets a sticky flag so later calls get null at
 * once, until resetInitializationState clears all state.
 */
package com.example.dymestyandroid.msal

import android.content.Context

import com.example.dymestyandroid.R
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import timber.log.Timber

/**
 * Single [ISingleAccountPublicClientApplication] creation shared by all callers.
 */
object MsalInstanceHolder {
    private const val TAG = "MsalInstanceHolder"

    /**
     * Holds a description of the last creation error; it is cleared on success or reset.
     */
    @Volatile
    var lastInitFailureMessage: String? = null
        private set

    private val lock = Any()

    @Volatile
    private var application: ISingleAccountPublicClientApplication? = null

    @Volatile
    private var initializationFailed = false

    /**
     * Guarded by lock; it is true while a creation call is in flight, so concurrent callers only
     * enqueue.
     */
    private var isCreating = false
    private val pendingCallbacks = mutableListOf<(ISingleAccountPublicClientApplication?) -> Unit>()

    fun getApplicationOrNull(): ISingleAccountPublicClientApplication? = application

    /**
     * 每次进程生命周期内，[createSingleAccountPublicClientApplication] **只会真正创建一次**；
     * 若本次失败，进程内会一直返回 null，
     * 不再自动重试；需在修复配置后**完全退出应用**重开，或调用 [resetInitializationState] 再 [initializeIfNeeded]。
     */
    fun resetInitializationState() {
        synchronized(lock) {
            application = null
            initializationFailed = false
            isCreating = false
            pendingCallbacks.clear()
            lastInitFailureMessage = null
        }
        Timber.tag(TAG).w("MSAL 初始化状态已重置，将重新尝试 createSingleAccountPublicClientApplication")
    }

    fun initializeIfNeeded(
        context: Context,
        onReady: (ISingleAccountPublicClientApplication?) -> Unit,
    ) {
        // This fast path runs without the lock. The check repeats inside synchronized because
        // another thread may finish creation in between.
        application?.let { onReady(it); return }
        if (initializationFailed) {
            Timber.tag(TAG).e(
                "跳过 MSAL 初始化：此前已失败且进程内已锁定。lastInitFailureMessage=$lastInitFailureMessage。请修正 msal_config / Manifest 后结束应用进程再试，或调用 resetInitializationState() 后重试。",
            )
            onReady(null)
            return
        }

        synchronized(lock) {
            application?.let { onReady(it); return }
            if (initializationFailed) { onReady(null); return }
            pendingCallbacks.add(onReady)
            // Example: three callers arrive during creation and all three are queued, but only the
            // first proceeds past here to call MSAL.
            if (isCreating) return
            isCreating = true
        }

        val app = context.applicationContext
        // Exceptions thrown synchronously by the create call go through the same failure path as
        // the onError callback.
        try {
            PublicClientApplication.createSingleAccountPublicClientApplication(
                app,
                R.raw.msal_config,
                object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                    override fun onCreated(app: ISingleAccountPublicClientApplication) {
                        dispatchResult(app)
                    }

                    override fun onError(exception: MsalException) {
                        lastInitFailureMessage =
                            "${exception.javaClass.simpleName}: ${exception.errorCode} — ${exception.message}"
                        Timber.tag(TAG).e(exception, "%s", "MSAL init failed: $lastInitFailureMessage")
                        dispatchFailure()
                    }
                },
            )
        } catch (e: Exception) {
            lastInitFailureMessage = "${e.javaClass.simpleName}: ${e.message}"
            Timber.tag(TAG).e(e, "%s", "MSAL create threw: $lastInitFailureMessage")
            dispatchFailure()
        }
    }

    private fun dispatchResult(app: ISingleAccountPublicClientApplication) {
        val callbacks: List<(ISingleAccountPublicClientApplication?) -> Unit>
        synchronized(lock) {
            lastInitFailureMessage = null
            application = app
            isCreating = false
            // Callbacks are copied and run after leaving the lock, so a callback that calls back
            // into this object neither runs while holding lock nor modifies the list being
            // iterated.
            callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
        }
        callbacks.forEach { it(app) }
    }

    private fun dispatchFailure() {
        val callbacks: List<(ISingleAccountPublicClientApplication?) -> Unit>
        synchronized(lock) {
            initializationFailed = true
            isCreating = false
            callbacks = pendingCallbacks.toList()
            pendingCallbacks.clear()
        }
        callbacks.forEach { it(null) }
    }

    suspend fun awaitApplication(context: Context): ISingleAccountPublicClientApplication? {
        application?.let { return it }
        // These checks mirror the fast path of initializeIfNeeded, so an existing result returns
        // without suspending.
        if (initializationFailed) return null
        // Suspends until the queued callback fires, resuming with the app or with null on failure.
        return suspendCancellableCoroutine { cont ->
            initializeIfNeeded(context) { cont.resume(it) }
        }
    }
}
