/*
 * Gives the resumable client up to fifteen seconds to finish; on failure or timeout it logs and
 * disposes the client instead.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient

import kotlinx.coroutines.withTimeout

import timber.log.Timber

internal suspend fun disconnectResumable(client: ResumableTranslationClient) {
    runCatching { withTimeout(15_000) { finishResumable(client) } }
        .onFailure {
            Timber.tag("MicStreamer").w(it, "resumable finish on disconnect")
            client.dispose()
        }
}
