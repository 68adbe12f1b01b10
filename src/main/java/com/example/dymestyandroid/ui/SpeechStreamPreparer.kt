/*
 * Checks for a Bluetooth audio device and, only if one is present, starts PCM speech synthesis for
 * one translated sentence.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.data.tts.TranslationTtsRoute

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal suspend fun prepareSpeechStream(
    scope: CoroutineScope,
    speechRateRef: AtomicReference<Double>,
    context: Context,
    speech: TranslationTtsController.Speech,
): AutoTtsPcmClient.PcmStream {
    // The check runs before synthesis, so no synthesis request is made when no Bluetooth output
    // exists.
    if (!hasBluetoothAudioDevice(context)) {
        Timber.tag("TranslationDiag").e(
            "%s",
            "[tts_play] reject reason=no_bt_before_synthesis segmentKey=${speech.segmentKey} sessionId=${speech.sessionId}",
        )
        // error throws IllegalStateException, so the caller gets a failure instead of a stream.
        error("Bluetooth unavailable before synthesis")
    }
    // The speech rate is read at call time, so a later change to speechRateRef affects only
    // sentences prepared after it.
    return AutoTtsPcmClient.prepareSentence(
        scope = scope,
        text = speech.text,
        languageCode = TranslationTtsRoute.requestLanguageCode(speech.languageCode),
        speechRate = speechRateRef.get(),
    )
}
