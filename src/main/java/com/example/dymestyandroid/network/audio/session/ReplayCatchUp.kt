package com.example.dymestyandroid.network.audio.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Wait until replayed events from the resumed session have been applied. */
suspend fun awaitReplayCatchUp(
    replay: CompletableDeferred<Long>,
    resumed: TranslationSessionMessages.SessionStatus,
    client: ResumableTranslationClient,
) {
    // Targets the larger of both sequence numbers; a null replayThroughEventSeq counts as 0.
    val replayThrough = maxOf(replay.await(), resumed.replayThroughEventSeq ?: 0L)
    // Polls every 10 ms with no timeout, so only cancellation ends a stalled wait.
    while (client.cursor.lastAppliedEventSeq() < replayThrough) {
        delay(10)
    }
}
