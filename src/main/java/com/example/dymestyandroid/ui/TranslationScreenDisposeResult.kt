/*
 * Tears down the translation screen when its Compose effect is disposed. dispose reports a
 * page-leave analytics event and unregisters the audio-noisy broadcast receiver. It then calls
 * stopStreaming with reason "screen_dispose", followed by clearing the notification stop callback,
 * the overlay ticker, the ephemeral timeout job and the TTS playback layers, and finally releases
 * the audio route and the platform TextToSpeech engine. The class owns none of this state: each
 * constructor argument is a screen-level reference or Compose state holder that dispose reads and
 * resets in place. Of these steps, only the receiver unregistration is wrapped in a try/catch.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.service.TranslationNotificationStopBridge
import com.example.dymestyandroid.service.TranslationOverlayTicker
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer

import java.io.File
import java.io.RandomAccessFile

import kotlinx.coroutines.Job

import okhttp3.WebSocket

import timber.log.Timber

/**
 * Compose calls dispose when the owning DisposableEffect leaves composition or restarts because
 * its keys changed. The fields hold the state objects themselves, so every .value read inside
 * dispose sees the value current at teardown, not at construction.
 */
internal class TranslationScreenDisposeResult(
    private val context: Context,
    private val bluetoothAudioNoisyReceiver: android.content.BroadcastReceiver,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val audioQueueManager: AudioQueueManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val user: UserPrefs.User?,
    private val fromLangDelegate: MutableState<String>,
    private val toLangDelegate: MutableState<String>,
    private val sessionDiag: TranslationSessionDiag,
    private val resumableWasReconnecting: java.util.concurrent.atomic.AtomicBoolean,
    private val intentionalWsClose: java.util.concurrent.atomic.AtomicBoolean,
    private val streamingConnectGeneration: java.util.concurrent.atomic.AtomicInteger,
    private val activeWsRef: java.util.concurrent.atomic.AtomicReference<com.example.dymestyandroid.data.local.LogicalSpeechClient?>,
    private val resumableClientRef: java.util.concurrent.atomic.AtomicReference<com.example.dymestyandroid.data.local.LogicalSpeechClient?>,
    private val audioUplinkRef: java.util.concurrent.atomic.AtomicReference<com.example.dymestyandroid.data.local.AudioUplink?>,
    private val pendingFinishingClientRef: java.util.concurrent.atomic.AtomicReference<com.example.dymestyandroid.data.local.LogicalSpeechClient?>,
    private val networkMonitor: TranslationNetworkMonitor,
    private val isStreamingDelegate: MutableState<Boolean>,
    private val isConnectingDelegate: MutableState<Boolean>,
    private val isConnectedDelegate: MutableState<Boolean>,
    private val captureJobDelegate: MutableState<Job?>,
    private val heartbeatJobDelegate: MutableState<Job?>,
    private val pendingMicGuardHandoffToken: java.util.concurrent.atomic.AtomicReference<String?>,
    private val translationMicGuardLeaseRef: java.util.concurrent.atomic.AtomicReference<SpeechServiceModeController.Lease?>,
    private val micGuardAcquireJobDelegate: MutableState<Job?>,
    private val streamingSessionStartMsDelegate: MutableLongState,
    private val streamingReadyLoggedGenDelegate: MutableIntState,
    private val scoWarmupJobDelegate: MutableState<Job?>,
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
    private val aecDelegate: MutableState<com.example.dymestyandroid.utils.AecProcessor?>,
    private val nsDelegate: MutableState<com.example.dymestyandroid.utils.NsProcessor?>,
    private val audioRecordDelegate: MutableState<AudioRecord?>,
    private val wsDelegate: MutableState<WebSocket?>,
    private val ephemeralTimeoutJobDelegate: MutableState<Job?>,
    private val isDuckingDelegate: MutableState<Boolean>,
    private val translateJobDelegate: MutableState<Job?>,
    private val acceptTranslationTtsDelegate: MutableState<Boolean>,
    private val pendingReleaseTranslationRouteDelegate: MutableState<Boolean>,
    private val translationRouteLeaseHeldDelegate: MutableState<Boolean>,
    private val previousAudioModeDelegate: MutableState<Int?>,
    private val previousSpeakerphoneOnDelegate: MutableState<Boolean?>,
    private val audioManager: AudioManager,
    private val originalNotificationVolumeDelegate: MutableIntState,
    private val currentTranslationHistoryIdDelegate: MutableState<Long?>,
    private val textToSpeechDelegate: MutableState<TextToSpeech?>,
) : DisposableEffectResult {
    override fun dispose() {
                // Translation 页面离开：上报页面离开埋点
                run {
                    // The page name is a fixed literal, so the leave event carries the same page
                    // tag whatever language pair is active.
                    val leaveAction = AnalyticsActions.Page.leave("TranslationScreen")
                    // The language delegates are passed as state holders rather than strings,
                    // together with actionType = 1 and onDispose = true, so the languages in
                    // effect at teardown accompany the event.
                    logTranslationAnalytics(
                        scope,
                        context,
                        user,
                        fromLangDelegate,
                        toLangDelegate,
                        leaveAction,
                        actionType = 1,
                        onDispose = true
                    )
                }

                // 取消注册蓝牙状态广播接收器
                try {
                    // Android's unregisterReceiver throws IllegalArgumentException for a receiver
                    // that is not registered. Catching it lets the remaining teardown below still
                    // run.
                    context.unregisterReceiver(bluetoothAudioNoisyReceiver)
                    Timber.tag("BluetoothCheck").d("✅ AUDIO_BECOMING_NOISY 监听器已注销")
                } catch (e: Exception) {
                    Timber.tag("BluetoothCheck").e(e, "%s", "❌ 注销 AUDIO_BECOMING_NOISY 监听器失败")
                }

                // 页面销毁：兜底停止录音/播放/会话。
                stopStreaming(
                    sessionDiag = sessionDiag,
                    resumableWasReconnecting = resumableWasReconnecting,
                    intentionalWsClose = intentionalWsClose,
                    streamingConnectGeneration = streamingConnectGeneration,
                    activeWsRef = activeWsRef,
                    resumableClientRef = resumableClientRef,
                    audioUplinkRef = audioUplinkRef,
                    scope = scope,
                    pendingFinishingClientRef = pendingFinishingClientRef,
                    networkMonitor = networkMonitor,
                    audioQueueManager = audioQueueManager,
                    autoTtsPlayer = autoTtsPlayer,
                    ttsController = ttsController,
                    isStreamingDelegate = isStreamingDelegate,
                    isConnectingDelegate = isConnectingDelegate,
                    isConnectedDelegate = isConnectedDelegate,
                    captureJobDelegate = captureJobDelegate,
                    heartbeatJobDelegate = heartbeatJobDelegate,
                    pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                    translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                    context = context,
                    micGuardAcquireJobDelegate = micGuardAcquireJobDelegate,
                    streamingSessionStartMsDelegate = streamingSessionStartMsDelegate,
                    user = user,
                    fromLangDelegate = fromLangDelegate,
                    toLangDelegate = toLangDelegate,
                    streamingReadyLoggedGenDelegate = streamingReadyLoggedGenDelegate,
                    scoWarmupJobDelegate = scoWarmupJobDelegate,
                    localMicWavFileRef = localMicWavFileRef,
                    localMicWavRafRef = localMicWavRafRef,
                    localMicWavDataSizeRef = localMicWavDataSizeRef,
                    aecDelegate = aecDelegate,
                    nsDelegate = nsDelegate,
                    audioRecordDelegate = audioRecordDelegate,
                    wsDelegate = wsDelegate,
                    ephemeralTimeoutJobDelegate = ephemeralTimeoutJobDelegate,
                    isDuckingDelegate = isDuckingDelegate,
                    translateJobDelegate = translateJobDelegate,
                    acceptTranslationTtsDelegate = acceptTranslationTtsDelegate,
                    pendingReleaseTranslationRouteDelegate = pendingReleaseTranslationRouteDelegate,
                    translationRouteLeaseHeldDelegate = translationRouteLeaseHeldDelegate,
                    previousAudioModeDelegate = previousAudioModeDelegate,
                    previousSpeakerphoneOnDelegate = previousSpeakerphoneOnDelegate,
                    audioManager = audioManager,
                    originalNotificationVolumeDelegate = originalNotificationVolumeDelegate,
                    currentTranslationHistoryIdDelegate = currentTranslationHistoryIdDelegate,
                    reason = "screen_dispose",
                    logTag = "DisposableEffect"
                )
                // Passing null replaces whatever stop-request callback the bridge holds, so it
                // keeps no reference back into this screen's state.
                TranslationNotificationStopBridge.setOnStopRequested(null)
                // Stops the overlay ticker through the application context passed in,
                // independently of the streaming shutdown above.
                TranslationOverlayTicker.stop(context)
                // The job was also handed to stopStreaming above. The ?. skips cancellation when
                // no job is stored, and clearing the state afterwards leaves no cancelled job
                // reachable from it.
                ephemeralTimeoutJobDelegate.value?.cancel()
                ephemeralTimeoutJobDelegate.value = null
                // The controller (with drop = true), the PCM player and the queue manager are each
                // stopped or cleared before the route-release check. This means the release below
                // runs only after every playback layer has been told to stop.
                ttsController.stop(drop = true)
                autoTtsPlayer.stopAndClear()
                audioQueueManager.clear()
                // The route is released only when a release is pending or a lease is still held;
                // with both flags false the call is skipped. The flags are read after
                // stopStreaming has run, so they reflect whatever values that call left in them.
                if (pendingReleaseTranslationRouteDelegate.value || translationRouteLeaseHeldDelegate.value) {
                    // The reason "dispose" differs from the "screen_dispose" given to
                    // stopStreaming, which keeps the two teardown paths apart wherever the reason
                    // is recorded.
                    releaseTranslationAudioRoute(
                        audioQueueManager = audioQueueManager,
                        autoTtsPlayer = autoTtsPlayer,
                        ttsController = ttsController,
                        translationRouteLeaseHeldDelegate = translationRouteLeaseHeldDelegate,
                        pendingReleaseTranslationRouteDelegate = pendingReleaseTranslationRouteDelegate,
                        acceptTranslationTtsDelegate = acceptTranslationTtsDelegate,
                        isStreamingDelegate = isStreamingDelegate,
                        isConnectingDelegate = isConnectingDelegate,
                        scope = scope,
                        context = context,
                        previousAudioModeDelegate = previousAudioModeDelegate,
                        previousSpeakerphoneOnDelegate = previousSpeakerphoneOnDelegate,
                        reason = "dispose",
                    )
                }
                // stop ends any utterance in progress before shutdown releases the engine. Both
                // calls use ?. so a screen that never created an engine skips them.
                textToSpeechDelegate.value?.stop()
                textToSpeechDelegate.value?.shutdown()
                // A TextToSpeech instance cannot be used after shutdown, so the state is cleared
                // rather than left pointing at a released engine.
                textToSpeechDelegate.value = null
    }
}
