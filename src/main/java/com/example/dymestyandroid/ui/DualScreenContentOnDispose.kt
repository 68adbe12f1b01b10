/*
 * Tears down the dual screen when its DisposableEffect leaves composition. It logs a leave event,
 * then cancels and forgets pending fallback translation jobs. Next it closes TTS playback and
 * stops and releases the auto TTS player. Finally it disconnects the mic streamer, releases SCO
 * and writes the saved notification volume back.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.DualTtsPlaybackController
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AutoTtsPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DualScreenContentOnDispose (
    private val translationFallbackJobs: MutableMap<String,Job>,
    private val ttsController: DualTtsPlaybackController<AutoTtsPcmClient.PcmStream>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val streamer: MicStreamer,
    private val context: Context,
    private val disposableEffectScope: DisposableEffectScope,
    private val scope: CoroutineScope,
    private val user: UserPrefs.User?,
    private val audioManager: AudioManager,
    private val originalNotificationVolumeDelegate: MutableState<Int>,
):DisposableEffectResult{
        override fun dispose() {
            dualScreenContentLogDualTranslation(scope, context, user, "leave_page", 1)
            // Jobs are cancelled before the map is cleared, because clearing alone would drop the
            // references while leaving the jobs running.
            translationFallbackJobs.values.forEach { it.cancel() }
            translationFallbackJobs.clear()
            ttsController.close()
            autoTtsPlayer.stopAndClear()
            autoTtsPlayer.release()
            streamer.disconnect("screen_dispose", "DisposableEffect")
            streamer.hardReleaseSco(context)
            // Restore the notification volume saved on entry
            runCatching {
                // runCatching stops a failure here, such as a SecurityException when the volume
                // change is refused, from escaping dispose. Flags 0 show no volume UI and play no
                // sound.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    originalNotificationVolumeDelegate.value,
                    0
                )
            }
        }
    }
