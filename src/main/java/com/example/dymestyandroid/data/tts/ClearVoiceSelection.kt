/*
 * Clears the user's chosen TTS voice for one module and language. It first removes the choice from
 * the on-disk cache and from the repository's memory, then asks the server to delete it. Because
 * local state is cleared before the network call, a failed request still leaves the voice unset on
 * the device, and only the returned success flag reports the failure.
 */
package com.example.dymestyandroid.data.tts

import android.content.Context

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TtsVoiceSettingDeleteReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.TtsVoicePackCache

import timber.log.Timber

internal suspend fun clearVoiceSelection(
    context: Context,
    languageCode: String,
    moduleCode: String,
): TtsVoicePackRepository.ClearVoiceResult {
    val appContext = context.applicationContext
    val cached = TtsVoicePackRepository.cachedPack(appContext)
    // The language is matched against the cached pack so that the cache, memory and server request
    // all use one key; if no key matches, the raw code is used unchanged.
    val effective = TtsVoicePackRepository.resolvePackLanguageKey(cached, languageCode) ?: languageCode
    TtsVoicePackCache.clearSelected(appContext, moduleCode, effective)
    TtsVoicePackRepository.removeMemorySelection(appContext, effective)

    return try {
        val resp = handle(
            ApiProvider.service.deleteTtsVoiceSettingV2(
                TtsVoiceSettingDeleteReq(moduleCode = moduleCode, languageCode = effective),
            ),
        )
        val success = resp.code == 200
        if (!success) Timber.tag("TtsVoicePackRepository").w("v2 clearVoice delete failed code=${resp.code} msg=${resp.message}")
        // The list is reloaded whenever no exception was thrown, including after a non-200 reply.
        TtsVoicePackRepository.refreshListUnlocked(appContext)
        TtsVoicePackRepository.ClearVoiceResult(cloudCleared = success)
    } catch (t: Exception) {
        Timber.tag("TtsVoicePackRepository").e(t, "%s", "v2 clearVoice exception: ${t.message}")
        TtsVoicePackRepository.ClearVoiceResult(cloudCleared = false)
    }
}
