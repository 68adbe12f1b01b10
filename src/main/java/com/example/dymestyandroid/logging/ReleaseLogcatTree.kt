package com.example.dymestyandroid.logging

import android.util.Log
import timber.log.Timber

/**
 * Bridges Timber into logcat for INFO and above.
 *
 * Tag is truncated to 23 chars (logcat limit); a missing or blank tag
 * falls back to "App".
 */
class ReleaseLogcatTree : Timber.Tree() {
    /**
     * Timber checks this before calling log(), so VERBOSE and DEBUG messages are dropped here.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= Log.INFO

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Cut to 23 chars first, then checked for blank, so "   " falls back to "App".
        val safeTag = (tag?.take(23)?.takeIf { it.isNotBlank() }) ?: "App"
        if (t != null) {
            // ASSERT goes out as an error; INFO and any other level go through Log.i.
            when (priority) {
                Log.ERROR, Log.ASSERT -> Log.e(safeTag, message, t)
                Log.WARN -> Log.w(safeTag, message, t)
                else -> Log.i(safeTag, message, t)
            }
        } else {
            when (priority) {
                Log.ERROR, Log.ASSERT -> Log.e(safeTag, message)
                Log.WARN -> Log.w(safeTag, message)
                else -> Log.i(safeTag, message)
            }
        }
    }
}
