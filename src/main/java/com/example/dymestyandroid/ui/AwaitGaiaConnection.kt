/*
 * Suspends until the deferred is completed, then returns its connection result.
 */
package com.example.dymestyandroid.ui

/**
 * 等待 GAIA 连接结果
 */
internal suspend fun awaitGaiaConnection(
    gaiaConnectionLatch: kotlinx.coroutines.CompletableDeferred<Boolean>
): Boolean {
    return gaiaConnectionLatch.await()
}
