package com.example.dymestyandroid.api

import timber.log.Timber

/** Runs onFinally, logging a failure instead of rethrowing it. */
internal fun runStartFinally(onFinally: () -> Unit) {
    // Swallowed so a failing callback cannot replace an exception already propagating.
    runCatching { onFinally() }.onFailure { Timber.tag("AiChatStream").w(it, "onFinally error") }
}
