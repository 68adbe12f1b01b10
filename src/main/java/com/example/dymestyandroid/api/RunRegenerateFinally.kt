/*
 * Runs the regenerate completion callback, logs any exception it throws instead of rethrowing it,
 * and returns the outcome as a Result.
 */
package com.example.dymestyandroid.api

import timber.log.Timber

internal fun runRegenerateFinally(onFinally: () -> Unit): Result<Unit> =
  runCatching(onFinally).also { onFinallyResult ->
    onFinallyResult.exceptionOrNull()?.let { finallyErr ->
      Timber.tag("AiChatStream").w(finallyErr, "%s", "onFinally(regen) error")
    }
  }
