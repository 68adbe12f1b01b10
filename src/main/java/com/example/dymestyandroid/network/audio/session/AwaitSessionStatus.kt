/*
 * Suspends until the given session-status deferred completes, then returns its value.
 */
package com.example.dymestyandroid.network.audio.session

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitSessionStatus(
    deferred: CompletableDeferred<TranslationSessionMessages.SessionStatus>,
): TranslationSessionMessages.SessionStatus = deferred.await()
