/*
 * Tears down a translation screen session when its Compose DisposableEffect is disposed. The class
 * holds the screen's shared state holders, atomics and audio objects, and dispose hands them on to
 * stopStreaming and releaseTranslationAudioRoute so those helpers reset the same objects the
 * screen reads. The steps run in a fixed order: log a page-leave event, unregister the noisy-audio
 * receiver, stop streaming, clear TTS playback and the audio queue, release the audio route when
 * it is held or pending, then shut down the TextToSpeech engine.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.service.TranslationNotificationStopBridge
import com.example.dymestyandroid.service.TranslationOverlayTicker
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * Returned as the result of a DisposableEffect, so Compose calls dispose when the effect leaves
 * composition or its keys change. The screen owns every constructor argument; this class only
 * reads, cancels or resets them.
 */
internal class TranslationScreenDisposableEffect(
    private val context: Context,
    private val bluetoothAudioNoisyReceiver: BroadcastReceiver,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val audioQueueManager: AudioQueueManager,
    private val scope: CoroutineScope,
    private val user: UserPrefs.User?,
    private val fromLangState: MutableState<String>,
    private val toLangState: MutableState<String>,
    private val sessionDiag: TranslationSessionDiag,
    private val resumableWasReconnecting: AtomicBoolean,
    private val intentionalWsClose: AtomicBoolean,
    private val streamingConnectGeneration: AtomicInteger,
    private val activeWsRef: AtomicReference<okhttp3.WebSocket?>,
    private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    private val audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    private val networkMonitor: TranslationNetworkMonitor,
    private val isStreamingState: MutableState<Boolean>,
    private val isConnectingState: MutableState<Boolean>,
    private val isConnectedState: MutableState<Boolean>,
    private val captureJobState: MutableState<Job?>,
    private val heartbeatJobState: MutableState<Job?>,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val micGuardAcquireJobState: MutableState<Job?>,
    private val streamingSessionStartMs: MutableLongState,
    private val streamingReadyLoggedGen: MutableIntState,
    private val scoWarmupJobState: MutableState<Job?>,
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
    private val aecState: MutableState<AcousticEchoCanceler?>,
    private val nsState: MutableState<NoiseSuppressor?>,
    private val audioRecordState: MutableState<AudioRecord?>,
    private val wsState: MutableState<okhttp3.WebSocket?>,
    private val ephemeralTimeoutJobState: MutableState<Job?>,
    private val isDuckingState: MutableState<Boolean>,
    private val translateJobState: MutableState<Job?>,
    private val acceptTranslationTtsState: MutableState<Boolean>,
    private val pendingReleaseTranslationRouteState: MutableState<Boolean>,
    private val translationRouteLeaseHeldState: MutableState<Boolean>,
    private val previousAudioModeState: MutableState<Int>,
    private val previousSpeakerphoneOnState: MutableState<Boolean>,
    private val audioManager: AudioManager,
    private val originalNotificationVolume: MutableIntState,
    private val currentTranslationHistoryIdState: MutableState<Long?>,
    private val textToSpeechState: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    override fun dispose() {
        // The page-leave anchor is built before any teardown, so the leave event is logged even if
        // a later step throws.
        val leaveAnchor = AnalyticsActions.Page.leave("TranslationScreen")
        logTranslationAnalytics(
            scope,
            context,
            user,
            fromLangState,
            toLangState,
            leaveAnchor,
            actionType = 1,
            appAreaOverride = true
        )
        // 🔥 注销蓝牙音频监听器
        try {
            // Android throws when a receiver was never registered or is already unregistered;
            // catching here lets the rest of dispose still run and stop the session.
            context.unregisterReceiver(bluetoothAudioNoisyReceiver)
            Timber.tag("BluetoothCheck").d("✅ AUDIO_BECOMING_NOISY 监听器已注销")
        } catch (e: Exception) {
            Timber.tag("BluetoothCheck").e(e, "%s", "❌ 注销 AUDIO_BECOMING_NOISY 监听器失败")
        }

        // Passes every piece of session state by reference, so the flags, jobs, WAV file handles
        // and audio effects reset inside stopStreaming are the same objects the screen observes.
        // The two trailing strings mark this call as coming from screen disposal.
        stopStreaming(
            sessionDiag,
            resumableWasReconnecting,
            intentionalWsClose,
            streamingConnectGeneration,
            activeWsRef,
            resumableClientRef,
            audioUplinkRef,
            scope,
            pendingFinishingClientRef,
            networkMonitor,
            audioQueueManager,
            autoTtsPlayer,
            ttsController,
            isStreamingState,
            isConnectingState,
            isConnectedState,
            captureJobState,
            heartbeatJobState,
            pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef,
            context,
            micGuardAcquireJobState,
            streamingSessionStartMs,
            user,
            fromLangState,
            toLangState,
            streamingReadyLoggedGen,
            scoWarmupJobState,
            localMicWavFileRef,
            localMicWavRafRef,
            localMicWavDataSizeRef,
            aecState,
            nsState,
            audioRecordState,
            wsState,
            ephemeralTimeoutJobState,
            isDuckingState,
            translateJobState,
            acceptTranslationTtsState,
            pendingReleaseTranslationRouteState,
            translationRouteLeaseHeldState,
            previousAudioModeState,
            previousSpeakerphoneOnState,
            audioManager,
            originalNotificationVolume,
            currentTranslationHistoryIdState,
            "screen_dispose",
            "DisposableEffect"
        )
        // Clears the shared stop callback, so a later stop request from the notification finds no
        // handler tied to this disposed screen.
        TranslationNotificationStopBridge.setOnStopRequested(null)
        TranslationOverlayTicker.stop(context)
        // The job is cancelled and then its holder set to null, so no stale reference to a
        // cancelled timeout job remains.
        ephemeralTimeoutJobState.value?.cancel()
        ephemeralTimeoutJobState.value = null
        // Playback and the queue are cleared unconditionally here, after stopStreaming, so no
        // audio is still queued or playing when the route is released below.
        ttsController.stop(true)
        autoTtsPlayer.stopAndClear()
        audioQueueManager.clear()
        // The route is released only when a lease is held or a release was deferred; with both
        // flags false, the helper is skipped and the audio mode and speakerphone state are left
        // untouched.
        if (pendingReleaseTranslationRouteState.value || translationRouteLeaseHeldState.value) {
            releaseTranslationAudioRoute(
                audioQueueManager,
                autoTtsPlayer,
                ttsController,
                translationRouteLeaseHeldState,
                pendingReleaseTranslationRouteState,
                acceptTranslationTtsState,
                isStreamingState,
                isConnectingState,
                scope,
                context,
                previousAudioModeState,
                previousSpeakerphoneOnState,
                "dispose"
            )
        }
        // stop halts any current utterance, and shutdown frees the engine; nulling the holder
        // keeps later code from reaching a shut-down engine.
        textToSpeechState.value?.stop()
        textToSpeechState.value?.shutdown()
        textToSpeechState.value = null
    }
}
