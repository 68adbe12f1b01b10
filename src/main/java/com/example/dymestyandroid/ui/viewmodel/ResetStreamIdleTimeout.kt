/*
 * Waits 4000 ms and, unless cancelled first, flushes pending streamed text, finalizes the
 * assistant UI, then cancels the stream.
 */
package com.example.dymestyandroid.ui.viewmodel

import kotlinx.coroutines.delay

import timber.log.Timber

internal suspend fun AiChatViewModel.awaitStreamIdle(assistantKey: String) {
    delay(4000L)
    Timber.tag("AiChatStream").d("idle timeout assistantKey=$assistantKey")
    flushStreamingTextDeltaImmediate()
    finalizeStreamingUi(assistantKey)
    streamCtrl.cancel()
}
