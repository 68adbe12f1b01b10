/*
 * Runs a finally callback and logs any exception it throws instead of propagating it.
 */
package com.example.dymestyandroid.api

import timber.log.Timber

internal suspend fun runStartLocationResumeFinally(onFinally: () -> Unit) {
  runCatching { onFinally() }.exceptionOrNull()?.let {
    Timber.tag("AiChatStream").w(it, "%s", "onFinally(location resume) error")
  }
}
