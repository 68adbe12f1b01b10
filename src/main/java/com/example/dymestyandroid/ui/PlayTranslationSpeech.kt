/*
 * Plays one translated speech segment, and refuses to start unless a Bluetooth audio device is
 * present. It registers the text with TtsSpokenProgressLogger and streams cloud PCM audio through
 * the AutoTtsPlayer. If the stream fails before any audio starts, it logs the failure and falls
 * back to system TextToSpeech. Success marks the entry done, while any failure marks it skipped,
 * logs play_failed and reaches the caller.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.data.tts.playTranslationSystemTts
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AutoTtsPlayer
import com.example.dymestyandroid.utils.TtsSpokenProgressLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal suspend fun playTranslationSpeech(
    speech: TranslationTtsController.Speech,
    stream: AutoTtsPcmClient.PcmStream,
    autoTtsPlayer: AutoTtsPlayer,
    scope: CoroutineScope,
    context: Context,
    user: UserPrefs.User?,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    isTtsReady: MutableState<Boolean>,
    textToSpeech: MutableState<TextToSpeech?>
) {
    // This rejection throws before any progress entry exists, so it records no skipped mark and
    // logs no play_failed event.
    if (!hasBluetoothAudioDevice(context)) {
        Timber.tag("TranslationDiag").e(
            "%s",
            "[tts_play] reject reason=no_bt_before_playback segmentKey=${speech.segmentKey} sessionId=${speech.sessionId}"
        )
        error("Bluetooth unavailable before playback")
    }
    // The returned id links the later markPlaying, markDone or markSkipped call to this text.
    val playbackId = TtsSpokenProgressLogger.registerPending(speech.text)
    try {
        TtsSpokenProgressLogger.markPlaying(playbackId)
        try {
            autoTtsPlayer.playStream(stream, AutoTtsPcmClient.nextGeneration())
        } catch (e: Exception) {
            // Cancellation is rethrown untouched, so a cancelled coroutine never falls back to
            // system TTS.
            if (e is CancellationException) throw e
            // Only failures before playback started fall back to system TTS.
            if (stream.hasStartedPlayback) throw e
            Timber.tag("TTS").w(e, "%s", "Cloud stream failed before playback; use system TTS")
            logTranslationAnalytics(
                scope = scope,
                context = context,
                user = user,
                fromLang = fromLang,
                toLang = toLang,
                action = "cloud_play_failed",
                success = 0,
                metadata = mapOf(
                    "error" to (e.message?.take(200) ?: "cloud_stream_failed"),
                    "language" to speech.languageCode,
                    "text_length" to speech.text.length.toString()
                )
            )
            // The fallback needs a ready and non-null engine: an unready engine throws here and a
            // null value fails requireNotNull, and both errors land in the outer catch.
            if (!isTtsReady.value) {
                error("System TTS not initialized")
            }
            requireNotNull(textToSpeech.value).playTranslationSystemTts(
                speech.text,
                speech.languageCode
            )
        }
        TtsSpokenProgressLogger.markDone(playbackId)
        // launch returns at once, so errors from finishTranslationPlayback never reach the catch
        // below.
        scope.launch(Dispatchers.IO) {
            finishTranslationPlayback(
                context = context,
                user = user,
                stream = stream,
                speech = speech
            )
        }
    } catch (e: Exception) {
        // An exception without a message is recorded as playback_failed.
        TtsSpokenProgressLogger.markSkipped(playbackId, e.message ?: "playback_failed")
        logTranslationAnalytics(
            scope = scope,
            context = context,
            user = user,
            fromLang = fromLang,
            toLang = toLang,
            action = "play_failed",
            success = 0,
            metadata = mapOf(
                "language" to speech.languageCode,
                "text_length" to speech.text.length.toString()
            )
        )
        throw e
    }
}
