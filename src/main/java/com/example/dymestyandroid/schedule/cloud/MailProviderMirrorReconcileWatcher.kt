/*
 * Keeps a calendar ContentObserver registered only while the process is in the foreground and the
 * permission and binding checks pass, and turns bursts of provider notifications into one delayed
 * reconcile. start attaches a lifecycle observer to the process lifecycle. Its onStart checks the
 * conditions, registers the observer and reconciles at once. Its onStop cancels pending work and
 * unregisters. Each change callback restarts a debounce job, which checks the conditions again
 * before reconciling. Every path ends in runReconcile, whose mutex drops overlapping triggers
 * instead of queueing them.
 */
package com.example.dymestyandroid.schedule.cloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.storage.UserPrefs

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import timber.log.Timber

/**
 * Watches the system calendar provider for changes while a Gmail or Outlook account is
 * bound, then runs a debounced [ScheduleCloudSync.reconcileLateMailProviderMirrorsAfterBind] via
 * [ProcessLifecycleOwner] (foregrounded app only).
 */
object MailProviderMirrorReconcileWatcher {

    private const val TAG = "MailProviderMirrorWatch"

    /** Quiet window after the last calendar change before reconcile runs. */
    private const val DEBOUNCE_MS = 1_500L

    /**
     * Makes start run its body once per process; later calls return at compareAndSet.
     */
    private val started = AtomicBoolean(false)

    /**
     * Null until start runs, and every callback returns early while it is null.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Only ever taken with tryLock, so it marks "a reconcile is running" rather than ordering
     * waiters.
     */
    private val reconcileMutex = Mutex()

    /**
     * Replaced on each change; cancelling the previous job is what lets only the last change of a
     * burst reach the reconcile.
     */
    private var debounceJob: Job? = null

    /**
     * Set only after registration returns without throwing, so register and unregister can be
     * called repeatedly without doubling up.
     */
    @Volatile
    private var observerRegistered = false

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The handler makes onChange run on the main looper, the same thread onStop runs on.
     */
    private val observer = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            Timber.tag(TAG).d("calendar onChange self=$selfChange uri=$uri")
            scheduleDebouncedReconcile()
        }
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // The work runs in appScope because shouldWatch suspends; if the checks fail, any earlier
        // registration is removed.
        override fun onStart(owner: LifecycleOwner) {
            val ctx = appContext ?: return
            RennorioApplication.appScope.launch {
                if (!shouldWatch(ctx)) {
                    unregisterObserver(ctx)
                    return@launch
                }
                // onStop may have run while the checks above were suspended.
                val foreground = withContext(Dispatchers.Main) {
                    val state = ProcessLifecycleOwner.get().lifecycle.currentState
                    if (!state.isAtLeast(Lifecycle.State.STARTED)) return@withContext false
                    // Registering inside the same main-thread block as the state check means
                    // onStop cannot slip in between them.
                    registerObserver(ctx)
                    true
                }
                if (!foreground) return@launch
                // Reconciles immediately on every return to the foreground, covering changes made
                // while unregistered.
                runReconcile(ctx, "onStart")
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            val ctx = appContext ?: return
            // Prevents a debounced reconcile after backgrounding; a reconcile launched from
            // onStart is a separate coroutine and is not cancelled here.
            debounceJob?.cancel()
            debounceJob = null
            unregisterObserver(ctx)
        }
    }

    fun start(context: Context) {
        if (!started.compareAndSet(false, true)) return
        appContext = context.applicationContext
        // LifecycleRegistry requires addObserver on the main thread, and it replays onStart if the
        // process is already started.
        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
        Timber.tag(TAG).d("started")
    }

    internal suspend fun shouldWatch(context: Context): Boolean {
        // Both read and write are required, then either binding suffices. For example, Outlook
        // bound with both permissions gives true, while Gmail bound without write gives false.
        if (!hasCalendarPermissions(context)) return false
        val gmailBound = UserPrefs.isGmailBound(context)
        if (gmailBound) return true
        return UserPrefs.isOutlookBound(context)
    }

    private fun hasCalendarPermissions(context: Context): Boolean {
        val pm = context.packageManager
        val read = pm.checkPermission(Manifest.permission.READ_CALENDAR, context.packageName) ==
            PackageManager.PERMISSION_GRANTED
        val write = pm.checkPermission(Manifest.permission.WRITE_CALENDAR, context.packageName) ==
            PackageManager.PERMISSION_GRANTED
        return read && write
    }

    internal fun registerObserver(context: Context) {
        if (observerRegistered) return
        try {
            val resolver = context.contentResolver
            // The same observer watches the authority root and the Events URI, both including
            // descendants.
            val calendarsUri = Uri.parse("content://com.android.calendar")
            resolver.registerContentObserver(calendarsUri, true, observer)
            resolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, observer)
            observerRegistered = true
            Timber.tag(TAG).d("ContentObserver registered")
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "registerContentObserver failed")
        }
    }

    internal fun unregisterObserver(context: Context) {
        if (!observerRegistered) return
        try {
            // One call removes both registrations, since they share this observer.
            context.contentResolver.unregisterContentObserver(observer)
            observerRegistered = false
            Timber.tag(TAG).d("ContentObserver unregistered")
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "%s", "unregisterContentObserver failed")
        }
    }

    private fun scheduleDebouncedReconcile() {
        val ctx = appContext ?: return
        // With changes at 0, 500 and 1000 ms, the first two jobs are cancelled and reconcile
        // starts near 2500 ms.
        debounceJob?.cancel()
        debounceJob = RennorioApplication.appScope.launch {
            delay(DEBOUNCE_MS)
            // Permissions or bindings may have changed during the delay.
            if (!shouldWatch(ctx)) return@launch
            runReconcile(ctx, "onChange")
        }
    }

    internal suspend fun runReconcile(context: Context, reason: String) {
        // A trigger arriving mid-reconcile is dropped, not deferred.
        if (!reconcileMutex.tryLock()) {
            Timber.tag(TAG).d("reconcile skipped (busy) reason=$reason")
            return
        }
        try {
            Timber.tag(TAG).d("reconcile start reason=$reason")
            withContext(Dispatchers.IO) {
                ScheduleCloudSync.reconcileLateMailProviderMirrorsAfterBind(context)
            }
            Timber.tag(TAG).d("reconcile done reason=$reason")
        } catch (e: Exception) {
            // Failures are logged and swallowed so the calling coroutine carries on.
            Timber.tag(TAG).w(e, "%s", "reconcile failed reason=$reason")
        } finally {
            // Unlocking in finally frees the next trigger even after a failure.
            reconcileMutex.unlock()
        }
    }
}
