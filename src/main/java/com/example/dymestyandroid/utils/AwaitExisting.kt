/*
 * Suspends the caller until the given deferred completes, or rethrows its failure.
 */
package com.example.dymestyandroid.utils

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitExisting(existing: CompletableDeferred<Unit>) {
    existing.await()
}
