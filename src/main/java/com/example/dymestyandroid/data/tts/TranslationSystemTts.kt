/*
 * Speaks one text string through the platform TextToSpeech engine and suspends until that
 * utterance finishes, fails, is stopped or times out. It first sets the engine language and
 * voice-communication speech attributes, then installs a progress listener keyed to a fresh
 * utterance id and flushes the engine queue with the new text. Every outcome passes through one
 * resume guarded by an atomic flag.
 */
package com.example.dymestyandroid.data.tts

import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.example.dymestyandroid.utils.GoogleTtsSupportedLanguages
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/** One shot speak: empty engine queue, utterance id, listener, timeout. */
suspend fun TextToSpeech.playTranslationSystemTts(text: String, languageCode: String) {
    // The code is normalized first, then parsed as a BCP-47 locale tag.
    val locale = Locale.forLanguageTag(
        GoogleTtsSupportedLanguages.normalizeLanguageCode(languageCode),
    )
    val lr = setLanguage(locale)
    // Any other result, such as an available language or country variant, is accepted.
    if (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED) {
        throw IllegalStateException("System TTS language unavailable: $languageCode")
    }
    // check throws IllegalStateException if the engine rejects the audio attributes.
    check(
        setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        ) == TextToSpeech.SUCCESS
    )
    // Two minutes; on expiry the coroutine is cancelled, which stops the engine below, and
    // TimeoutCancellationException is thrown to the caller.
    withTimeout(120_000L) {
        suspendCancellableCoroutine<Unit> { cont ->
            val utteranceId = UUID.randomUUID().toString()
            // Makes sure the continuation resumes at most once even when callbacks, the speak
            // failure path and cancellation race each other.
            val done = AtomicBoolean(false)

            fun finish(result: Result<Unit>) {
                if (done.compareAndSet(false, true)) {
                    cont.resumeWith(result)
                }
            }

            // Replaces any listener already on the engine; callbacks for other utterance ids are
            // ignored.
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}

                override fun onDone(id: String?) {
                    if (id == utteranceId) {
                        finish(Result.success(Unit))
                    }
                }

                override fun onError(id: String?) {
                    if (id == utteranceId) {
                        finish(
                            Result.failure(
                                IllegalStateException("System TTS failed"),
                            ),
                        )
                    }
                }

                override fun onStop(id: String?, interrupted: Boolean) {
                    if (id == utteranceId) {
                        finish(
                            Result.failure(
                                IllegalStateException("System TTS interrupted"),
                            ),
                        )
                    }
                }
            })

            // Marks done first so a late callback cannot resume a cancelled continuation, then
            // stops playback.
            cont.invokeOnCancellation {
                done.set(true)
                stop()
            }

            // QUEUE_FLUSH drops anything already queued, so only this utterance plays.
            val speakCode = speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), utteranceId)
            if (speakCode != TextToSpeech.SUCCESS) {
                finish(
                    Result.failure(
                        IllegalStateException("System TTS speak failed"),
                    ),
                )
            }
        }
    }
}
