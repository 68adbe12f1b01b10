/*
 * Saves the user's Gemini voice choice for one module and language, updating local state before
 * the server confirms it. A setting built on the device is written to the cache and to memory
 * first, then sent to the server. On a 200 reply, the server's returned setting replaces that
 * guess under its own language key, and the voice list is reloaded. Otherwise the local guess
 * stays in place and the result is marked not saved.
 */
package com.example.dymestyandroid.data.tts

import android.content.Context

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TtsUserVoiceSetting
import com.example.dymestyandroid.api.TtsVoiceSettingSaveReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.TtsVoicePackCache

import timber.log.Timber
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun selectVoice(
    provider: String,
    context: Context,
    languageCode: String,
    moduleCode: String,
    voiceName: String,
): TtsVoicePackRepository.SelectVoiceResult {
    // Any other provider throws IllegalArgumentException before anything is written, and outside
    // the try block. The match ignores case, so "gemini" passes.
    require(provider.equals("GEMINI", ignoreCase = true)) { "Only Gemini voices are available" }
    val appContext = context.applicationContext
    val cached = TtsVoicePackRepository.cachedPack(appContext)
    val effective = TtsVoicePackRepository.resolvePackLanguageKey(cached, languageCode) ?: languageCode
    // The timestamp comes from the device clock. This guess is the setting returned whenever the
    // save fails or throws.
    val localGuess =
        TtsUserVoiceSetting(
            moduleCode = moduleCode,
            languageCode = effective,
            provider = provider,
            voiceName = voiceName,
            updatedAt = System.currentTimeMillis(),
        )
    TtsVoicePackCache.saveSelected(appContext, moduleCode, effective, localGuess)
    TtsVoicePackRepository.updateMemorySelection(appContext, effective, localGuess)

    return try {
        val resp = handle(
            ApiProvider.service.saveTtsVoiceSettingV2(
                TtsVoiceSettingSaveReq(
                    moduleCode = moduleCode,
                    languageCode = effective,
                    provider = provider,
                    voiceName = voiceName,
                ),
            ),
        )
        if (resp.code != 200) {
            Timber.tag("TtsVoicePackRepository").w("v2 selectVoice save failed code=${resp.code} msg=${resp.message}")
            return TtsVoicePackRepository.SelectVoiceResult(setting = localGuess, cloudSaved = false)
        }
        // When the server replies 200 with no body, the local guess is treated as the saved
        // setting.
        val saved = resp.data ?: localGuess
        // A non-blank language code from the server takes precedence. For example, with effective
        // "en" and a server value of "en-US", the setting is stored again under "en-US".
        val resolvedKey = saved.languageCode?.takeIf { it.isNotBlank() } ?: effective
        TtsVoicePackCache.saveSelected(appContext, moduleCode, resolvedKey, saved)
        TtsVoicePackRepository.updateMemorySelection(appContext, resolvedKey, saved)
        TtsVoicePackRepository.refreshListUnlocked(appContext)
        TtsVoicePackRepository.SelectVoiceResult(setting = saved, cloudSaved = true)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        Timber.tag("TtsVoicePackRepository").e(t, "%s", "v2 selectVoice exception: ${t.message}")
        TtsVoicePackRepository.SelectVoiceResult(setting = localGuess, cloudSaved = false)
    }
}
