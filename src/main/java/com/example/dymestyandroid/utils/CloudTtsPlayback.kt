/*
 * Requests cloud speech synthesis for a text and passes the returned base64 audio, with the
 * playback callbacks, to playSynthesizedAudio on the main thread. The work runs on the IO
 * dispatcher inside runCatching, so any thrown error, including the final soft failure, comes back
 * as a failed Result.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TextToSpeechReq
import com.example.dymestyandroid.api.handle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Thin wrapper around [ApiProvider.service].synthesizeSpeech + [AudioQueueManager].
 *
 * A failed synthesis is retried once after a short delay before giving up.
 */
object CloudTtsPlayback {

    /**
     * Total requests, not retries: with 2, a soft failure on attempt 1 leads to exactly one more
     * attempt.
     */
    private const val MAX_SYNTH_ATTEMPTS = 2

    /**
     * Synthesizes [text] via cloud TTS and hands the audio to [audioQueueManager] on the main thread.
     * Failures are returned as a failed [Result].
     */
    suspend fun synthesizeAndEnqueue(
        context: Context,
        audioQueueManager: AudioQueueManager,
        text: String,
        languageCode: String?,
        onPlaybackStart: () -> Unit,
        onPlaybackComplete: () -> Unit,
        onPlaybackFailed: (String) -> Unit,
        moduleCode: String? = "AI_TRANSLATION",
        voiceName: String? = null,
        provider: String? = null,
        requireBluetooth: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A null or blank language code falls back to "en-US" before resolution.
            val inputLang = languageCode?.takeIf { it.isNotBlank() } ?: "en-US"
            // Resolved once, outside the loop, so every attempt sends the same language code.
            val synthesizeLang = GoogleTtsSupportedLanguages.resolveSynthesizeLanguageCode(inputLang, voiceName)
            var audioBase64: String? = null
            var lastError = "TTS failed"
            for (attempt in 1..MAX_SYNTH_ATTEMPTS) {
                val module = moduleCode ?: "AI_TRANSLATION"
                val req = TextToSpeechReq(
                    text = text,
                    languageCode = synthesizeLang,
                    moduleCode = module,
                    voiceName = voiceName,
                    provider = provider,
                )
                // This JSON string is built only for the log line below; the request object itself
                // is what gets sent.
                val ttsRequestJson = JSONObject()
                    .put("text", req.text)
                    .put("languageCode", req.languageCode)
                    .put("moduleCode", req.moduleCode ?: JSONObject.NULL)
                    .put("voiceName", req.voiceName ?: JSONObject.NULL)
                    .put("provider", req.provider ?: JSONObject.NULL)
                    .toString()
                Timber.tag("TTS").i("TTS request attempt=$attempt/$MAX_SYNTH_ATTEMPTS body=$ttsRequestJson")
                val res = ApiProvider.service.synthesizeSpeech(req).handle()
                val b64 = res.data?.audioContent
                // Success needs both code 200 and non-blank audio; a 200 with empty audio counts
                // as a soft failure and is retried.
                if (res.code == 200 && !b64.isNullOrBlank()) {
                    audioBase64 = b64
                    break
                }
                // A blank message falls back to the code, e.g. code 503 with message "" gives "TTS
                // 503".
                lastError = res.message.ifBlank { "TTS ${res.code}" }
                Timber.tag("TTS").w("synthesize soft-fail attempt=$attempt: $lastError")
                // The pause happens only between attempts, so a final failure returns without
                // waiting.
                if (attempt < MAX_SYNTH_ATTEMPTS) {
                    delay(200L)
                }
            }
            // Still null only when every attempt soft-failed; the last error message becomes the
            // failed Result's exception message.
            val b64 = audioBase64 ?: throw IllegalStateException(lastError)
            // Playback is handed off on the main thread, running at once if the caller is already
            // there.
            withContext(Dispatchers.Main.immediate) {
                playSynthesizedAudio(audioQueueManager, b64, requireBluetooth, text, onPlaybackComplete, onPlaybackFailed, onPlaybackStart)
            }
        }
    }

    /** Queues the synthesized audio; the spoken text is registered for progress logging. */
    private fun playSynthesizedAudio(
        audioQueueManager: AudioQueueManager,
        audioBase64: String,
        requireBluetooth: Boolean,
        text: String,
        onPlaybackComplete: () -> Unit,
        onPlaybackFailed: (String) -> Unit,
        onPlaybackStart: () -> Unit,
    ) {
        audioQueueManager.enqueueApiAudio(
            base64Audio = audioBase64,
            onCompletion = onPlaybackComplete,
            onError = onPlaybackFailed,
            requireBluetooth = requireBluetooth,
            onPlaybackStart = onPlaybackStart,
            spokenText = text,
        )
    }
}
