/*
 * Logs Google sign-in debug messages under one fixed Timber tag, and each public method also
 * passes its text to toastIfEnabled. stage builds a message prefixed with the attempt id and sends
 * it through d. w and e also log the throwable and add its message to the toast text.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import timber.log.Timber

/**
 * Google 还原登录调试日志（Timber，tag: Google-Login）。
 */
object GoogleLoginDebug {
    private const val TAG = "Google-Login"

    fun stage(context: Context?, attemptId: String, event: String, detail: String? = null) {
        // A null or blank detail is dropped, so attempt "a1" with event "start" gives "[a1]
        // start".
        val msg = if (detail.isNullOrBlank()) {
            "[$attemptId] $event"
        } else {
            "[$attemptId] $event $detail"
        }
        d(context, msg)
    }

    fun d(context: Context?, msg: String) {
        Timber.tag(TAG).d(msg)
        toastIfEnabled(context, msg)
    }

    fun w(context: Context?, msg: String, t: Throwable? = null) {
        // The message is passed as a %s argument, so any percent signs in it are not read as
        // format specifiers.
        if (t != null) Timber.tag(TAG).w(t, "%s", msg) else Timber.tag(TAG).w(msg)
        toastIfEnabled(context, toastMessage(msg, t))
    }

    fun e(context: Context?, msg: String, t: Throwable? = null) {
        if (t != null) Timber.tag(TAG).e(t, "%s", msg) else Timber.tag(TAG).e(msg)
        toastIfEnabled(context, toastMessage(msg, t))
    }

    private fun toastMessage(msg: String, t: Throwable?): String {
        // Only a non-blank throwable message is appended, giving "msg: detail". Otherwise msg is
        // returned alone.
        val detail = t?.message?.takeIf { it.isNotBlank() }
        return if (detail == null) msg else "$msg: $detail"
    }

    private fun toastIfEnabled(context: Context?, msg: String) {}

    const val ENABLED = false
}
