/*
 * Stops translation TTS when its Compose effect is disposed, first swapping onIdle for an empty
 * lambda so any idle notification from stopping runs nothing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController

class TranslationTtsDisposableEffect(
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>
) : DisposableEffectResult {
    override fun dispose() {
        ttsController.onIdle = {}
        ttsController.stop(true)
    }
}
