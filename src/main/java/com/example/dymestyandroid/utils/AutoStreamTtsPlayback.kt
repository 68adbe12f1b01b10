/*
 * Checks the request and then passes the text, the trimmed language code, an optional capture key
 * and a locale-match flag to the client's on-demand speech call.
 */
package com.example.dymestyandroid.utils

/** Speaks full text through the given [AutoStreamTtsClient]. */
object AutoStreamTtsPlayback {

    suspend fun speakFullText(
        client: AutoStreamTtsClient,
        text: String,
        languageCode: String,
        captureKey: String? = null,
        requireLocaleMatch: Boolean = false,
    ) {
        if (text.isEmpty()) return
        // Empty text or a blank language code returns before the client is reached, but text made
        // only of whitespace is still passed on.
        val code = languageCode.trim().ifBlank { return }
        client.speakOnDemand(
            text,
            code,
            captureKey,
            requireLocaleMatch,
        )
    }
}
