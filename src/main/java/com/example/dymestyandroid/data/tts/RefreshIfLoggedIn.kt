/*
 * Reloads the AI_TRANSLATION voice pack from the server into the repository's snapshot. Before the
 * request it captures a fallback: the in-memory snapshot if one exists, or else the cached pack
 * after sanitizePack. A usable 200 reply is handed to applySnapshot. A bad reply or an exception
 * restores the fallback only when the snapshot is still null, so an existing snapshot is never
 * replaced with older data.
 */
package com.example.dymestyandroid.data.tts

import android.content.Context

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TtsVoicesReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.TtsVoicePackCache

import timber.log.Timber

/**
 * Refreshes the TTS voice pack from the server.
 * On failure, the previously known pack is kept as the snapshot if none is set yet.
 */
internal suspend fun refreshIfLoggedIn(context: Context) {
    val appContext = context.applicationContext
    // The fallback is read before the network call, so it reflects the state from before this
    // refresh began.
    val previous =
        TtsVoicePackRepository._snapshot.value
            ?: TtsVoicePackCache.loadPack(appContext, "AI_TRANSLATION")
                ?.let { TtsVoicePackRepository.sanitizePack(it).pack }
    try {
        val resp = handle(
            ApiProvider.service.listTtsVoicesV2(
                TtsVoicesReq(moduleCode = "AI_TRANSLATION"),
            ),
        )
        // A non-200 code and a null body both count as failure. For example, code 200 with null
        // data does not reach applySnapshot.
        if (resp.code != 200 || resp.data == null) {
            Timber.tag("TtsVoicePackRepository").w("v2 refresh failed code=${resp.code} msg=${resp.message}")
            // The snapshot is read again after the request, so a snapshot that was set in the
            // meantime is kept.
            if (TtsVoicePackRepository._snapshot.value == null && previous != null) {
                TtsVoicePackRepository._snapshot.value = previous
            }
            return
        }
        TtsVoicePackRepository.applySnapshot(appContext, resp.data)
    } catch (t: Exception) {
        Timber.tag("TtsVoicePackRepository").e(t, "%s", "v2 refresh exception: ${t.message}")
        if (TtsVoicePackRepository._snapshot.value == null && previous != null) {
            TtsVoicePackRepository._snapshot.value = previous
        }
    }
}
