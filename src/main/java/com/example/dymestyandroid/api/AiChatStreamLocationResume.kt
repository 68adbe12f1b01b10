package com.example.dymestyandroid.api

import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/** Passes the location-resume stream error to onError. */
internal suspend fun CoroutineScope.reportLocationResumeError(onError: (Throwable) -> Unit, e: Throwable) {
    // Unlike the finally helper below, exceptions from onError are not caught here.
    onError(e)
}

/** Runs onFinally, logging a failure instead of rethrowing it. */
internal fun runLocationResumeFinally(onFinally: () -> Unit) {
    // Logged only, so onFinally failures never escape an enclosing finally block.
    runCatching { onFinally() }.onFailure { Timber.tag("AiChatStream").w(it, "onFinally(location resume) error") }
}
