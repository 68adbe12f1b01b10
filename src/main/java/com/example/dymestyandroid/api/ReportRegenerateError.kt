/*
 * Forwards a regenerate failure unchanged to the given error callback.
 */
package com.example.dymestyandroid.api

internal fun reportRegenerateError(onError: (Throwable) -> Unit, e: Throwable) = onError(e)
