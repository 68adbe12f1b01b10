/*
 * On idle-phase dispose, installs an empty idle callback and then stops the controller with drop
 * set to true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.DisposableEffectResult

import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController

internal class TranslationScreenIdleDisposeResult(
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
) : DisposableEffectResult {
    override fun dispose() {
        // Swapping in the empty handler first means that if stopping signals idle, the no-op runs
        // instead of the earlier callback.
        ttsController.setOnIdle {}
        ttsController.stop(true)
    }
}
