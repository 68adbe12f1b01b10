/*
 * Reacts to the system's audio-becoming-noisy broadcast, which Android sends when output is about
 * to fall back to the device speaker, such as when a headset or Bluetooth sink disconnects. If a
 * translation session or route is still live, it shuts that session down. The receiver owns none
 * of the objects it holds: they are the screen's shared Compose states, atomic references, jobs,
 * audio-effect handles and local WAV recording holders. It forwards them unchanged to
 * handleBluetoothAudioLost, so whatever that function resets is seen by every other user of the
 * same holders. Control runs from the broadcast to the action filter, then to a block posted on
 * mainHandler, then the activity gate, then the shutdown chain, and finally a log line.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.speech.tts.TextToSpeech

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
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

import okhttp3.WebSocket

import timber.log.Timber

/**
 * 监听「音频输出设备断开」（AUDIO_BECOMING_NOISY）。
 *
 * 在主线程检查会话与路由状态，仍有活动时交给 [handleBluetoothAudioLost] 做完整关闭链。
 */
internal class BluetoothAudioNoisyReceiver(
  private val isStreaming: MutableState<Boolean>,
  private val isConnecting: MutableState<Boolean>,
  private val pendingReleaseTranslationRoute: MutableState<Boolean>,
  private val translationRouteLeaseHeld: MutableState<Boolean>,
  private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
  private val autoTtsPlayer: AutoTtsPlayer,
  private val audioQueueManager: AudioQueueManager,
  private val textToSpeech: MutableState<TextToSpeech?>,
  private val showBluetoothChangeDialog: MutableState<Boolean>,
  private val sessionDiag: TranslationSessionDiag,
  private val resumableWasReconnecting: AtomicBoolean,
  private val intentionalWsClose: AtomicBoolean,
  private val streamingConnectGeneration: AtomicInteger,
  private val activeWsRef: AtomicReference<WebSocket?>,
  private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
  private val audioUplinkRef: AtomicReference<AudioUplinkClient?>,
  private val scope: CoroutineScope,
  private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
  private val networkMonitor: TranslationNetworkMonitor,
  private val isConnected: MutableState<Boolean>,
  private val captureJob: MutableState<Job?>,
  private val heartbeatJob: MutableState<Job?>,
  private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
  private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
  private val hostContext: Context,
  private val micGuardAcquireJob: MutableState<Job?>,
  private val streamingSessionStartMs: MutableLongState,
  private val user: UserPrefs.User?,
  private val fromLang: MutableState<String>,
  private val toLang: MutableState<String>,
  private val streamingReadyLoggedGen: MutableIntState,
  private val scoWarmupJob: MutableState<Job?>,
  private val localMicWavFileRef: Array<File?>,
  private val localMicWavRafRef: Array<RandomAccessFile?>,
  private val localMicWavDataSizeRef: LongArray,
  private val aec: MutableState<AcousticEchoCanceler?>,
  private val ns: MutableState<NoiseSuppressor?>,
  private val audioRecord: MutableState<AudioRecord?>,
  private val ws: MutableState<WebSocket?>,
  private val ephemeralTimeoutJob: MutableState<Job?>,
  private val isDucking: MutableState<Boolean>,
  private val translateJob: MutableState<Job?>,
  private val acceptTranslationTts: MutableState<Boolean>,
  private val previousAudioMode: MutableState<Int>,
  private val previousSpeakerphoneOn: MutableState<Boolean>,
  private val audioManager: AudioManager,
  private val originalNotificationVolume: MutableIntState,
  private val currentTranslationHistoryId: MutableState<Long?>,
  private val mainHandler: Handler
) : BroadcastReceiver() {
  // Both parameters may be null. The broadcast's own context is never used; the shutdown chain
  // always gets the captured hostContext instead.
  override fun onReceive(context: Context?, intent: Intent?) {
    // A null intent gives a null action, which fails this comparison, so null intents and any
    // other action return here without touching state.
    if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
    Timber.tag("BluetoothCheck").d("  音频输出设备断开 (AUDIO_BECOMING_NOISY)")
    // The check and the shutdown run later inside the posted block, not in the broadcast callback
    // itself. The flags are therefore read as they stand when the block runs, which can differ
    // from their values when the broadcast arrived.
    mainHandler.runOnMain {
      // Proceeds if any one of the four flags is true. For example, with streaming and connecting
      // both false but pendingReleaseTranslationRoute true, the shutdown still runs, so a route
      // left waiting for release is freed even after streaming has ended.
      if (!isStreaming.value && !isConnecting.value &&
        !pendingReleaseTranslationRoute.value && !translationRouteLeaseHeld.value
      ) {
        // Labelled return: it leaves only the posted lambda, and the final log line is skipped as
        // well.
        return@runOnMain
      }
      // Every holder is passed by reference so the callee can stop jobs, null out handles and
      // reset flags in place. streamingSessionWasActive is evaluated while the arguments are
      // built, before the callee can clear isStreaming or isConnecting. This lets the callee tell
      // a live session apart from a leftover route lease. For instance, streaming false,
      // connecting false and translationRouteLeaseHeld true pass the gate but give false here.
      handleBluetoothAudioLost(
        isStreaming = isStreaming,
        isConnecting = isConnecting,
        pendingReleaseTranslationRoute = pendingReleaseTranslationRoute,
        translationRouteLeaseHeld = translationRouteLeaseHeld,
        ttsController = ttsController,
        autoTtsPlayer = autoTtsPlayer,
        audioQueueManager = audioQueueManager,
        textToSpeech = textToSpeech,
        showBluetoothChangeDialog = showBluetoothChangeDialog,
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
        isConnected = isConnected,
        captureJob = captureJob,
        heartbeatJob = heartbeatJob,
        pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
        translationMicGuardLeaseRef = translationMicGuardLeaseRef,
        context = hostContext,
        micGuardAcquireJob = micGuardAcquireJob,
        streamingSessionStartMs = streamingSessionStartMs,
        user = user,
        fromLang = fromLang,
        toLang = toLang,
        streamingReadyLoggedGen = streamingReadyLoggedGen,
        scoWarmupJob = scoWarmupJob,
        localMicWavFileRef = localMicWavFileRef,
        localMicWavRafRef = localMicWavRafRef,
        localMicWavDataSizeRef = localMicWavDataSizeRef,
        aec = aec,
        ns = ns,
        audioRecord = audioRecord,
        ws = ws,
        ephemeralTimeoutJob = ephemeralTimeoutJob,
        isDucking = isDucking,
        translateJob = translateJob,
        acceptTranslationTts = acceptTranslationTts,
        previousAudioMode = previousAudioMode,
        previousSpeakerphoneOn = previousSpeakerphoneOn,
        audioManager = audioManager,
        originalNotificationVolume = originalNotificationVolume,
        currentTranslationHistoryId = currentTranslationHistoryId,
        streamingSessionWasActive = isStreaming.value || isConnecting.value
      )
      // Written only on the path that passed the gate, after the shutdown call has returned.
      Timber.tag("BluetoothCheck").d("🔄 音频输出丢失，停止播报并释放路由")
    }
  }
}
