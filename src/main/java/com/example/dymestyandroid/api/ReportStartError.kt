package com.example.dymestyandroid.api

import kotlinx.coroutines.CoroutineScope

/** Passes the stream error to onError; called on the main dispatcher. */
internal suspend fun CoroutineScope.reportStartError(onError: (Throwable) -> Unit, e: Throwable) {
    // An exception thrown by onError propagates; the caller's finally still runs.
    onError(e)
}
