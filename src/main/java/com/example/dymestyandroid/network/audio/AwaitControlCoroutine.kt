package com.example.dymestyandroid.network.audio

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the control status for [deferred] is completed.
 */
internal suspend inline fun awaitControlCoroutine(
    deferred: CompletableDeferred<AudioUplinkMessages.AudioStatus>,
): AudioUplinkMessages.AudioStatus = deferred.await()
