/*
 * Bundles every holder that transcript handling needs into one callable object, so a streaming
 * client can deliver each message as a single suspend call that takes only the text. The
 * constructor captures references rather than values: Compose MutableState, MutableIntState and
 * MutableLongState objects, atomics, a Ref.IntRef, arrays, mutable sets, and platform objects such
 * as AudioManager. Because these are object references, anything handleTranscriptMessage writes
 * into them is seen by every other holder of the same objects. The class keeps no state of its
 * own, so all memory that carries from one message to the next lives in the shared holders
 * supplied by its creator.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.api.TtsVoicesPackData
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okhttp3.WebSocket

/**
 * Transcript callback of the streaming client: each incoming message is handed
 * to the transcript handler on the main thread.
 */
internal class StreamingClientLambda(
    private val sessionDiag: TranslationSessionDiag,
    private val audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    private val currentTranslationHistoryIdState: MutableState<Long?>,
    private val mainHandler: Handler,
    private val fromLangState: MutableState<String>,
    private val toLangState: MutableState<String>,
    private val audioQueueManager: AudioQueueManager,
    private val segmentTracker: RealtimeTranslationSegmentTracker,
    private val committedLines: MutableSet<String>,
    private val lastTranslatedEphemeralLength: Ref.IntRef,
    private val legacySpeechSequence: AtomicInteger,
    private val isDuckingState: MutableState<Boolean>,
    private val translationInputDeviceRef: AtomicReference<String?>,
    private val networkMonitor: TranslationNetworkMonitor,
    private val speechRateRef: AtomicReference<Double>,
    private val context: Context,
    private val ttsVoicePackState: State<TtsVoicesPackData?>,
    private val committedSourceState: MutableState<String>,
    private val translatedTextState: MutableState<String>,
    private val ephemeralSourceState: MutableState<String>,
    private val lastProcessedSourceLengthState: MutableState<Int>,
    private val ephemeralTimeoutJobState: MutableState<Job?>,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val isPlaybackMutedState: MutableState<Boolean>,
    private val acceptTranslationTtsState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val enableEphemeralTimeoutState: MutableState<Boolean>,
    private val ephemeralTimeout: Long,
    private val translatedTexts: MutableSet<String>,
    private val translateJobState: MutableState<Job?>,
    private val user: UserPrefs.User?,
    private val isStreamingState: MutableState<Boolean>,
    private val isConnectedState: MutableState<Boolean>,
    private val captureJobState: MutableState<Job?>,
    private val heartbeatJobState: MutableState<Job?>,
    private val streamingSessionStartMsState: MutableLongState,
    private val resumableWasReconnecting: AtomicBoolean,
    private val intentionalWsClose: AtomicBoolean,
    private val streamingConnectGeneration: AtomicInteger,
    private val activeWsRef: AtomicReference<WebSocket?>,
    private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val isConnectingState: MutableState<Boolean>,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val micGuardAcquireJobState: MutableState<Job?>,
    private val streamingReadyLoggedGenState: MutableIntState,
    private val scoWarmupJobState: MutableState<Job?>,
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
    private val aecState: MutableState<AcousticEchoCanceler?>,
    private val nsState: MutableState<NoiseSuppressor?>,
    private val audioRecordState: MutableState<AudioRecord?>,
    private val wsState: MutableState<WebSocket?>,
    private val pendingReleaseTranslationRouteState: MutableState<Boolean>,
    private val translationRouteLeaseHeldState: MutableState<Boolean>,
    private val previousAudioModeState: MutableState<Int>,
    private val previousSpeakerphoneOnState: MutableState<Boolean>,
    private val audioManager: AudioManager,
    private val originalNotificationVolumeState: MutableIntState,
    private val showTimeoutDialogState: MutableState<Boolean>
) {
    // Text is the only input that changes per call; every call reuses the same captured holders,
    // so a second message acts on whatever the first one left in committedLines, translatedTexts
    // or the segment tracker rather than on a fresh copy. Plain values such as ephemeralTimeout
    // and user are fixed when this object is built, while neighbours like
    // enableEphemeralTimeoutState are read through their holder, so only the holders reflect
    // changes made after construction. Being a suspend operator, it can only be called as
    // instance(text) from coroutine code.
    suspend operator fun invoke(text: String) {
        // mainHandler is given to runOnMain together with the block, and it is also forwarded
        // below as an ordinary argument, so the same Handler object reaches both the dispatch step
        // and the transcript handler itself.
        runOnMain(mainHandler) {
            // Arguments are passed by name, so their order here does not matter. Each parameter of
            // handleTranscriptMessage must still be matched by a field of this class: a new
            // parameter there needs a new constructor parameter and argument here, or the call
            // will not compile, unless that parameter has a default value. Holders such as
            // localMicWavDataSizeRef, lastTranslatedEphemeralLength and the Job states are passed
            // as references, so any value the handler stores into them persists after it returns
            // and is visible on the next call.
            handleTranscriptMessage(
                sessionDiag = sessionDiag,
                audioUplinkRef = audioUplinkRef,
                currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                mainHandler = mainHandler,
                fromLangState = fromLangState,
                toLangState = toLangState,
                audioQueueManager = audioQueueManager,
                segmentTracker = segmentTracker,
                committedLines = committedLines,
                lastTranslatedEphemeralLength = lastTranslatedEphemeralLength,
                legacySpeechSequence = legacySpeechSequence,
                isDuckingState = isDuckingState,
                translationInputDeviceRef = translationInputDeviceRef,
                networkMonitor = networkMonitor,
                speechRateRef = speechRateRef,
                context = context,
                ttsVoicePackState = ttsVoicePackState,
                committedSourceState = committedSourceState,
                translatedTextState = translatedTextState,
                ephemeralSourceState = ephemeralSourceState,
                lastProcessedSourceLengthState = lastProcessedSourceLengthState,
                ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                ttsController = ttsController,
                isPlaybackMutedState = isPlaybackMutedState,
                acceptTranslationTtsState = acceptTranslationTtsState,
                scope = scope,
                enableEphemeralTimeoutState = enableEphemeralTimeoutState,
                ephemeralTimeout = ephemeralTimeout,
                translatedTexts = translatedTexts,
                translateJobState = translateJobState,
                user = user,
                isStreamingState = isStreamingState,
                isConnectedState = isConnectedState,
                captureJobState = captureJobState,
                heartbeatJobState = heartbeatJobState,
                streamingSessionStartMsState = streamingSessionStartMsState,
                resumableWasReconnecting = resumableWasReconnecting,
                intentionalWsClose = intentionalWsClose,
                streamingConnectGeneration = streamingConnectGeneration,
                activeWsRef = activeWsRef,
                resumableClientRef = resumableClientRef,
                pendingFinishingClientRef = pendingFinishingClientRef,
                autoTtsPlayer = autoTtsPlayer,
                isConnectingState = isConnectingState,
                pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                micGuardAcquireJobState = micGuardAcquireJobState,
                streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                scoWarmupJobState = scoWarmupJobState,
                localMicWavFileRef = localMicWavFileRef,
                localMicWavRafRef = localMicWavRafRef,
                localMicWavDataSizeRef = localMicWavDataSizeRef,
                aecState = aecState,
                nsState = nsState,
                audioRecordState = audioRecordState,
                wsState = wsState,
                pendingReleaseTranslationRouteState = pendingReleaseTranslationRouteState,
                translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                previousAudioModeState = previousAudioModeState,
                previousSpeakerphoneOnState = previousSpeakerphoneOnState,
                audioManager = audioManager,
                originalNotificationVolumeState = originalNotificationVolumeState,
                showTimeoutDialogState = showTimeoutDialogState,
                text = text
            )
        }
    }
}
