/*
 * Suspending pass-through that returns the given flag unchanged, without waiting.
 */
package com.example.dymestyandroid.ai

internal suspend fun awaitReconnectTick(result: Boolean): Boolean = result
