/*
 * Handles one translated text segment: it queues the segment for speech and appends it to the
 * displayed translation. Segments that are blank, or whose session id differs from the
 * controller's current session, are dropped before either step, so results from an older session
 * are neither spoken nor shown.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.runtime.State

import com.example.dymestyandroid.api.TtsVoicesPackData
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController

import java.util.concurrent.atomic.AtomicReference

internal fun scheduleTtsAfterTranslationResult(
    translatedSegment: String?,
    speechSessionId: Long,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    speechLanguage: String,
    speechKey: String,
    speechRateRef: AtomicReference<Double>,
    isPlaybackMutedState: androidx.compose.runtime.MutableState<Boolean>,
    acceptTranslationTtsState: androidx.compose.runtime.MutableState<Boolean>,
    context: Context,
    toLangState: androidx.compose.runtime.MutableState<String>,
    ttsVoicePackState: State<TtsVoicesPackData>,
    translatedTextState: androidx.compose.runtime.MutableState<String>
) {
    if (translatedSegment.isNullOrBlank()) return
    if (speechSessionId != ttsController.sessionId) return
    scheduleSpeech(
        ttsController,
        speechRateRef,
        isPlaybackMutedState,
        acceptTranslationTtsState,
        context,
        toLangState,
        ttsVoicePackState,
        translatedSegment,
        speechLanguage,
        speechKey,
        speechSessionId
    )
    val normalized = normalizeWsTextPreserveNewlines(translatedSegment)
    // Appending trims trailing spaces, tabs and U+3000 from the existing text, joins with one
    // space, then trims those characters from the front; e.g. " Hi " plus "there" becomes "Hi
    // there". Newlines are kept, since only those three characters are trimmed.
    translatedTextState.value = if (translatedTextState.value.isBlank()) {
        normalized
    } else {
        (translatedTextState.value.trimEnd { it == ' ' || it == '\t' || it == '\u3000' } + " " + normalized)
            .trimStart { it == ' ' || it == '\t' || it == '\u3000' }
    }
}
