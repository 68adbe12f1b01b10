/*
 * Suspends the caller until the given deferred completes, or rethrows its failure.
 */
package com.example.dymestyandroid.utils

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitDeferred(deferred: CompletableDeferred<Unit>) {
    deferred.await()
}
