/*
 * Runs a suspend block over every list item concurrently, letting at most limit blocks run at
 * once, and returns the results in input order once all finish.
 */
package com.example.dymestyandroid.utils

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

object CoroutineBatchUtils {
    suspend fun <T, R> parallelMapWithLimit(
        items: List<T>,
        limit: Int = 5,
        block: suspend (T) -> R
    ): List<R> {
        if (items.isEmpty()) return emptyList()
        // A limit of zero or below becomes 1, so at least one permit always exists.
        val semaphore = Semaphore(limit.coerceAtLeast(1))
        return coroutineScope {
            items.map { item ->
                async {
                    semaphore.acquire()
                    try {
                        block(item)
                    } finally {
                        semaphore.release()
                    }
                }
            }.awaitAll()
        }
    }
}
