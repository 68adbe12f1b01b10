/*
 * Calls finish on the resumable client; disconnectResumable wraps it in a timeout.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient

internal suspend fun finishResumable(client: ResumableTranslationClient) {
    client.finish()
}
