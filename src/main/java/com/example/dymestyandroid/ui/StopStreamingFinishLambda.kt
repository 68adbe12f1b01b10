package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import kotlinx.coroutines.CoroutineScope

/** Finishes the resumable session when streaming stops, using the default finish timeout. */
internal class StopStreamingFinishLambda(
    private val resumable: ResumableTranslationClient,
    private val dropUnsent: Boolean
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // dropUnsent is fixed at construction, so each instance always finishes the session the
        // same way.
        resumable.finish(dropUnsent = dropUnsent)
    }
}
