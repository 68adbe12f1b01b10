/*
 * Runs the OkHttp WebSocket callbacks for one streaming translation connection, which is
 * identified by the connectGen it was built with. Each callback compares connectGen with the
 * shared streamingConnectGeneration counter, and a listener whose connection has been replaced
 * closes its socket and does nothing else. On open, the listener publishes connection state
 * through runOnMain and then starts the uplink. The legacy path sends a start frame and then
 * starts capture and the heartbeat; the other path negotiates an AudioUplinkClient and, if
 * anything in its try block throws, restarts through startStreaming on the legacy path. Text and
 * binary frames go through the main handler to handleTranscriptMessage and handleBinaryWsMessage,
 * while close and failure go to handleWsDisconnected with a cause label.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.speech.tts.TextToSpeech

import androidx.activity.compose.ManagedActivityResultLauncher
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
import com.example.dymestyandroid.network.audio.ConcentusOpusEncoderAdapter
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import timber.log.Timber

/**
 * Most constructor values are atomics, Compose state holders, arrays or collections owned by the
 * caller, so reads and writes here act on the caller's live session state. The one-element arrays
 * localMicWavFileRef, localMicWavRafRef and localMicWavDataSizeRef are mutable boxes passed on to
 * stopAudioCapture. connectGen is fixed for the life of this listener, while
 * streamingConnectGeneration is shared, and any mismatch between the two marks this listener as
 * superseded. onOpen reads forceLegacyUplink once, and the negotiation-failure path sets it to
 * true.
 */
internal class StreamingWebSocketListener(
    private val connectGen: Int,
    private val streamingConnectGeneration: AtomicInteger,
    private val forceLegacyUplink: AtomicBoolean,
    private val scope: CoroutineScope,
    private val networkMonitor: TranslationNetworkMonitor,
    private val activeWsRef: AtomicReference<WebSocket?>,
    private val audioQueueManager: AudioQueueManager,
    private val wsState: MutableState<WebSocket?>,
    private val isConnectingState: MutableState<Boolean>,
    private val isStreamingState: MutableState<Boolean>,
    private val isConnectedState: MutableState<Boolean>,
    private val audioManager: AudioManager,
    private val context: Context,
    private val mainHandler: Handler,
    private val fromLangState: MutableState<String>,
    private val toLangState: MutableState<String>,
    private val audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    private val intentionalWsClose: AtomicBoolean,
    private val negotiateFallbackInProgress: AtomicBoolean,
    private val activeUplinkState: MutableState<AudioUplinkClient?>,
    private val scoWarmupJobState: MutableState<Job?>,
    private val translationInputDeviceRef: AtomicReference<String?>,
    private val translationRouteLeaseHeldState: MutableState<Boolean>,
    private val user: UserPrefs.User?,
    private val streamingReadyLoggedGenState: MutableIntState,
    private val streamingSessionStartMsState: MutableLongState,
    private val aecState: MutableState<AcousticEchoCanceler?>,
    private val nsState: MutableState<NoiseSuppressor?>,
    private val audioRecordState: MutableState<AudioRecord?>,
    private val captureJobState: MutableState<Job?>,
    private val sessionDiag: TranslationSessionDiag,
    private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    private val lastCodecNetworkUpdateAt: AtomicLong,
    private val heartbeatJobState: MutableState<Job?>,
    private val currentTranslationHistoryIdState: MutableState<Long?>,
    private val segmentTracker: RealtimeTranslationSegmentTracker,
    private val committedLines: MutableSet<String>,
    private val lastTranslatedEphemeralLength: Ref.IntRef,
    private val legacySpeechSequence: AtomicInteger,
    private val isDuckingState: MutableState<Boolean>,
    private val speechRateRef: AtomicReference<Double>,
    private val ttsVoicePackState: State<TtsVoicesPackData?>,
    private val committedSourceState: MutableState<String>,
    private val translatedTextState: MutableState<String>,
    private val ephemeralSourceState: MutableState<String>,
    private val lastProcessedSourceLengthState: MutableState<Int>,
    private val ephemeralTimeoutJobState: MutableState<Job?>,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val isPlaybackMutedState: MutableState<Boolean>,
    private val acceptTranslationTtsState: MutableState<Boolean>,
    private val enableEphemeralTimeoutState: MutableState<Boolean>,
    private val ephemeralTimeout: Long,
    private val translatedTexts: MutableSet<String>,
    private val translateJobState: MutableState<Job?>,
    private val resumableWasReconnecting: AtomicBoolean,
    private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val micGuardAcquireJobState: MutableState<Job?>,
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
    private val pendingReleaseTranslationRouteState: MutableState<Boolean>,
    private val previousAudioModeState: MutableState<Int>,
    private val previousSpeakerphoneOnState: MutableState<Boolean>,
    private val originalNotificationVolumeState: MutableIntState,
    private val showTimeoutDialogState: MutableState<Boolean>,
    private val showNetworkConnectionIssueDialogState: MutableState<Boolean>,
    private val micPermissionMissingText: String,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val busKey: String,
    private val hasMicPermissionState: MutableState<Boolean>,
    private val pendingStartAfterPermissionState: MutableState<Boolean>,
    private val isRequestingMicPermissionState: MutableState<Boolean>,
    private val glassesConnectedState: State<Boolean>,
    private val networkBannerState: State<TranslationNetworkMonitor.BannerState>,
    private val textToSpeechState: MutableState<TextToSpeech?>
) : WebSocketListener() {

        /** Ignores callbacks from a superseded connection and closes that socket. */
        private fun StreamingWebSocketListener.isStale(ws: WebSocket): Boolean {
            // Example: a listener built with connectGen 3 stays live while the counter reads 3.
            // Once the counter reads any other value, such as 4, every later callback from this
            // socket takes the stale path.
            if (connectGen == streamingConnectGeneration.get()) return false
            // Normal close code 1000 is used, and runCatching keeps any exception from close out
            // of the callback. Each stale callback repeats this close on the same socket.
            runCatching { ws.close(1000, "superseded") }
            Timber.tag("TranslationScreen").d("⚠️ [WebSocket] 忽略过期连接回调 gen=$connectGen")
            // True tells the caller to return at once without touching any shared state.
            return true
        }

        // Runs on OkHttp's reader thread. The stale check comes first, so a replaced connection
        // that opens late neither flips the UI flags nor starts capture or negotiation.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (isStale(webSocket)) return
            Timber.tag("TranslationScreen").d("✅ [WebSocket] 连接成功")
            Timber.tag("TranslationScreen").d("✅ [WebSocket] Response: code=${response.code}, message=${response.message}")

            // forceLegacyUplink is sampled only once here. A later write by another connection's
            // fallback therefore cannot switch this connection's path partway through. useV2 stays
            // true unless an earlier negotiation failure set the flag.
            val useV2 = !forceLegacyUplink.get()
            // Copies the generation into a local for the lambdas below, which report it to
            // networkMonitor as a Long so rejections can be matched to this connection.
            val uplinkGen = connectGen
            // Every Compose state write for the opened connection is grouped here. The socket
            // becomes current in both wsState and activeWsRef, the connecting flag clears, and the
            // streaming and connected flags turn on together.
            runOnMain(mainHandler) {
                wsState.value = webSocket
                activeWsRef.set(webSocket)
                isConnectingState.value = false
                isStreamingState.value = true
                isConnectedState.value = true
                // Abort-on-Bluetooth-loss is turned on when the connection opens. Nothing in this
                // listener turns it back off.
                audioQueueManager.setAbortOnBluetoothLost(true)
                // Voice-call volume and the glasses translate mode are applied at the moment the
                // connection is marked open, before any audio is captured for it.
                ensureTranslationVoiceCallVolume(audioManager)
                notifyGlassesTranslateMode(context, true)
                // Reports the opening generation, the same value later passed to
                // recordSendRejected from both uplink paths.
                networkMonitor.notifyConnectionOpened(uplinkGen.toLong())
                Timber.tag("TranslationScreen").d("✅ [WebSocket] 状态更新: isStreaming=true, isConnected=true useV2=$useV2")
            }
            // The language pair is built from the from and to selections at open time. Later
            // changes to fromLangState or toLangState do not alter the start frame or the uplink
            // options already built from lang.
            val lang = buildSingleTranslateSendLanguages(
                fromLangState.value,
                toLangState.value
            )
            // Legacy start is a single frame carrying the recognition language and the target
            // language. Exceptions are logged and swallowed, so capture and the heartbeat still
            // start after a failed start frame.
            fun sendV1LegacyStart() {
                try {
                    val message = RealtimeTranslationWsProtocol.encodeStartFrame(
                        lang.recognitionLang,
                        lang.targetLang
                    )
                    // OkHttp's send returns false instead of throwing when it will not queue the
                    // message, for example once the socket is closing or its outgoing buffer is
                    // full.
                    val sent = webSocket.send(message)
                    if (!sent) {
                        // Recorded with intentional-close false and reason "unexpected", because
                        // this path does not consult intentionalWsClose.
                        networkMonitor.recordSendRejected(uplinkGen.toLong(), false, "unexpected")
                    }
                    Timber.tag("TranslationScreen").i(
                        "🌐 [Binary START] sourceLang=${lang.recognitionLang}, targetLang=${lang.targetLang}"
                    )
                } catch (e: Exception) {
                    Timber.tag("TranslationScreen").e(e, "❌ [Binary START] 发送失败")
                }
            }
            // Legacy order is start frame, then capture, then heartbeat, all on this callback
            // thread. OkHttp sends queued messages in order, so the start frame goes ahead of
            // anything sent on this socket afterwards.
            if (!useV2) {
                sendV1LegacyStart()
                // Capture receives this socket together with the same generation counter and
                // intentional-close flag that this listener checks.
                startAudioCapture(
                    scoWarmupJobState,
                    context,
                    translationInputDeviceRef,
                    translationRouteLeaseHeldState,
                    scope,
                    user,
                    fromLangState,
                    toLangState,
                    streamingConnectGeneration,
                    streamingReadyLoggedGenState,
                    streamingSessionStartMsState,
                    aecState,
                    nsState,
                    audioRecordState,
                    captureJobState,
                    sessionDiag,
                    resumableClientRef,
                    lastCodecNetworkUpdateAt,
                    networkMonitor,
                    audioUplinkRef,
                    intentionalWsClose,
                    isStreamingState,
                    isConnectedState,
                    heartbeatJobState,
                    webSocket
                )
                // The heartbeat starts after capture and is given captureJobState, the job holder
                // that capture was just handed.
                startHeartbeat(
                    scope,
                    heartbeatJobState,
                    audioUplinkRef,
                    sessionDiag,
                    networkMonitor,
                    streamingConnectGeneration,
                    intentionalWsClose,
                    isStreamingState,
                    isConnectedState,
                    captureJobState,
                    webSocket
                )
                // Returning here keeps a legacy connection from also running the negotiated-uplink
                // coroutine below.
                return
            }
            // Binary uplink first; if negotiation fails, reconnect with the legacy uplink
            scope.launch(Dispatchers.IO) {
                // The coroutine may start after the generation has moved on. Staleness is
                // therefore checked again before a client is built for a dead connection.
                if (isStale(webSocket)) return@launch
                // The options bind the client to this socket and generation. onFrameEnqueued feeds
                // produced byte counts to the monitor. onSendRejected reads intentionalWsClose at
                // the moment of each rejection, so rejections during a deliberate stop are
                // reported with the flag set.
                val client = AudioUplinkClient(
                    ws = webSocket,
                    scope = scope,
                    options = AudioUplinkClient.Options(
                        businessAction = "single_translate",
                        streamIndex = 1,
                        lang = lang.recognitionLang,
                        sourceLang = lang.sourceLang,
                        targetLang = lang.targetLang,
                        createOpusEncoder = ConcentusOpusEncoderAdapter.factory,
                        connectionGeneration = connectGen.toLong(),
                        onError = { e -> Timber.tag("TranslationScreen").e(e, "AudioUplink error") },
                        onFrameEnqueued = { byteCount -> networkMonitor.onAudioProduced(byteCount) },
                        onSendRejected = { reason ->
                            networkMonitor.recordSendRejected(
                                uplinkGen.toLong(),
                                intentionalWsClose.get(),
                                reason
                            )
                        }
                    )
                )
                // The client is published before start(), so other holders of audioUplinkRef can
                // see it while negotiation runs. Each removal below uses compareAndSet, so a newer
                // client that has replaced this one is not cleared here.
                audioUplinkRef.set(client)
                // The try block covers start() and everything after it. An exception from
                // startAudioCapture or startHeartbeat therefore also ends in the legacy fallback,
                // not only a failed negotiation.
                try {
                    // Runs on Dispatchers.IO. Once start() returns, the connection is checked
                    // again, because the generation and the intentional-close flag can change
                    // while it runs.
                    client.start()
                    // If the user stopped or a newer connection took over during start(), the
                    // negotiated client is disposed and unpublished instead of starting capture.
                    if (isStale(webSocket) || intentionalWsClose.get()) {
                        client.dispose()
                        audioUplinkRef.compareAndSet(client, null)
                        // activeUplinkState is Compose state, so clearing it goes through the main
                        // handler like every other state write here.
                        runOnMain(mainHandler) { activeUplinkState.value = null }
                        return@launch
                    }
                    Timber.tag("TranslationScreen").i(
                        "🌐 [AudioUplink v2] negotiated binary sourceLang=${lang.recognitionLang} targetLang=${lang.targetLang}"
                    )
                    // Only the UI-facing uplink state moves to the main handler. Capture and the
                    // heartbeat start directly on this IO coroutine.
                    runOnMain(mainHandler) { activeUplinkState.value = client }
                    // These are the same capture and heartbeat calls as in the legacy branch, but
                    // here they run on the IO dispatcher after negotiation has succeeded.
                    startAudioCapture(
                        scoWarmupJobState,
                        context,
                        translationInputDeviceRef,
                        translationRouteLeaseHeldState,
                        scope,
                        user,
                        fromLangState,
                        toLangState,
                        streamingConnectGeneration,
                        streamingReadyLoggedGenState,
                        streamingSessionStartMsState,
                        aecState,
                        nsState,
                        audioRecordState,
                        captureJobState,
                        sessionDiag,
                        resumableClientRef,
                        lastCodecNetworkUpdateAt,
                        networkMonitor,
                        audioUplinkRef,
                        intentionalWsClose,
                        isStreamingState,
                        isConnectedState,
                        heartbeatJobState,
                        webSocket
                    )
                    startHeartbeat(
                        scope,
                        heartbeatJobState,
                        audioUplinkRef,
                        sessionDiag,
                        networkMonitor,
                        streamingConnectGeneration,
                        intentionalWsClose,
                        isStreamingState,
                        isConnectedState,
                        captureJobState,
                        webSocket
                    )
                } catch (e: Exception) {
                    // Fallback order matters. The client is disposed and unpublished, the legacy
                    // flag is made sticky, and the fallback is marked in progress, all before the
                    // socket is closed. That way the in-progress flag already reads true if this
                    // socket's close callback reaches handleWsDisconnected, which is handed the
                    // flag.
                    Timber.tag("TranslationScreen").e(e, "❌ [AudioUplink v2] negotiate failed → fallback legacy")
                    client.dispose()
                    audioUplinkRef.compareAndSet(client, null)
                    // Nothing in this listener resets forceLegacyUplink. From here on, onOpen in
                    // any listener sharing the flag takes the legacy branch.
                    forceLegacyUplink.set(true)
                    // Set here and cleared only on the main handler below. It stays true across
                    // the gap between closing the socket and starting the replacement connection.
                    negotiateFallbackInProgress.set(true)
                    // Closes with reason negotiate_fallback. runCatching makes sure a failing
                    // close cannot skip the restart scheduled next.
                    runCatching { webSocket.close(1000, "negotiate_fallback") }
                    runOnMain(mainHandler) {
                        activeUplinkState.value = null
                        // A deliberate stop wins over the fallback: the flag is cleared and no new
                        // connection is started.
                        if (intentionalWsClose.get()) {
                            negotiateFallbackInProgress.set(false)
                            return@runOnMain
                        }
                        // If another connection has changed the generation in the meantime, that
                        // connection owns the session, so this block only clears the flag.
                        if (connectGen != streamingConnectGeneration.get()) {
                            negotiateFallbackInProgress.set(false)
                            return@runOnMain
                        }
                        // This connection's state, capture and heartbeat are torn down before
                        // startStreaming is called. The old capture job and heartbeat are
                        // therefore stopped before a new connection begins.
                        wsState.value = null
                        activeWsRef.set(null)
                        isConnectingState.value = false
                        isStreamingState.value = false
                        isConnectedState.value = false
                        // stopAudioCapture gets the local WAV file, writer and size boxes along
                        // with the capture job, the audio effects and the recorder state.
                        stopAudioCapture(
                            localMicWavFileRef,
                            localMicWavRafRef,
                            localMicWavDataSizeRef,
                            captureJobState,
                            aecState,
                            nsState,
                            audioRecordState
                        )
                        stopHeartbeat(heartbeatJobState)
                        // The restart passes every shared reference through unchanged, with
                        // userInitiated false to mark it as automatic. It carries
                        // forceLegacyUplink, which now reads true.
                        startStreaming(
                            forceLegacyUplink = forceLegacyUplink,
                            micPermissionMissingText = micPermissionMissingText,
                            requestPermissionLauncher = requestPermissionLauncher,
                            context = context,
                            intentionalWsClose = intentionalWsClose,
                            localMicWavFileRef = localMicWavFileRef,
                            localMicWavRafRef = localMicWavRafRef,
                            localMicWavDataSizeRef = localMicWavDataSizeRef,
                            user = user,
                            translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                            pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                            scope = scope,
                            pendingFinishingClientRef = pendingFinishingClientRef,
                            resumableClientRef = resumableClientRef,
                            resumableWasReconnecting = resumableWasReconnecting,
                            busKey = busKey,
                            ttsController = ttsController,
                            autoTtsPlayer = autoTtsPlayer,
                            audioQueueManager = audioQueueManager,
                            streamingConnectGeneration = streamingConnectGeneration,
                            activeWsRef = activeWsRef,
                            audioManager = audioManager,
                            lastTranslatedEphemeralLength = lastTranslatedEphemeralLength,
                            committedLines = committedLines,
                            translatedTexts = translatedTexts,
                            segmentTracker = segmentTracker,
                            sessionDiag = sessionDiag,
                            isStreamingState = isStreamingState,
                            isConnectingState = isConnectingState,
                            hasMicPermissionState = hasMicPermissionState,
                            pendingStartAfterPermissionState = pendingStartAfterPermissionState,
                            isRequestingMicPermissionState = isRequestingMicPermissionState,
                            ephemeralSourceState = ephemeralSourceState,
                            micGuardAcquireJobState = micGuardAcquireJobState,
                            fromLangState = fromLangState,
                            toLangState = toLangState,
                            speechRateRef = speechRateRef,
                            translationInputDeviceRef = translationInputDeviceRef,
                            networkMonitor = networkMonitor,
                            ttsVoicePackState = ttsVoicePackState,
                            glassesConnectedState = glassesConnectedState,
                            networkBannerState = networkBannerState,
                            streamingSessionStartMsState = streamingSessionStartMsState,
                            streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                            pendingReleaseTranslationRouteState = pendingReleaseTranslationRouteState,
                            acceptTranslationTtsState = acceptTranslationTtsState,
                            isPlaybackMutedState = isPlaybackMutedState,
                            textToSpeechState = textToSpeechState,
                            wsState = wsState,
                            previousAudioModeState = previousAudioModeState,
                            previousSpeakerphoneOnState = previousSpeakerphoneOnState,
                            committedSourceState = committedSourceState,
                            translatedTextState = translatedTextState,
                            lastProcessedSourceLengthState = lastProcessedSourceLengthState,
                            currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                            ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                            scoWarmupJobState = scoWarmupJobState,
                            translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                            audioUplinkRef = audioUplinkRef,
                            isConnectedState = isConnectedState,
                            mainHandler = mainHandler,
                            legacySpeechSequence = legacySpeechSequence,
                            isDuckingState = isDuckingState,
                            enableEphemeralTimeoutState = enableEphemeralTimeoutState,
                            ephemeralTimeout = ephemeralTimeout,
                            translateJobState = translateJobState,
                            captureJobState = captureJobState,
                            heartbeatJobState = heartbeatJobState,
                            aecState = aecState,
                            nsState = nsState,
                            audioRecordState = audioRecordState,
                            originalNotificationVolumeState = originalNotificationVolumeState,
                            showTimeoutDialogState = showTimeoutDialogState,
                            activeUplinkState = activeUplinkState,
                            showNetworkConnectionIssueDialogState = showNetworkConnectionIssueDialogState,
                            lastCodecNetworkUpdateAt = lastCodecNetworkUpdateAt,
                            negotiateFallbackInProgress = negotiateFallbackInProgress,
                            userInitiated = false
                        )
                        // Cleared only after startStreaming returns, so the flag reads true for
                        // the whole restart call.
                        negotiateFallbackInProgress.set(false)
                    }
                }
            }
        }

        // Frames go to the main handler, and the stale check runs inside that block. A frame that
        // arrived before a newer connection changed the generation is therefore dropped if it is
        // handled after the change.
        override fun onMessage(webSocket: WebSocket, text: String) {
            runOnMain(mainHandler) {
                if (isStale(webSocket)) return@runOnMain
                // All interpretation of text frames is delegated. The handler receives nearly
                // every shared field, including transcript text, TTS, history, mic guard and
                // connection state, plus the raw text.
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

        // Binary frames take the same path as text frames: main handler, late stale check, then
        // handleBinaryWsMessage with the same argument set plus the raw bytes.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runOnMain(mainHandler) {
                if (isStale(webSocket)) return@runOnMain
                handleBinaryWsMessage(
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
                    bytes = bytes
                )
            }
        }

        // Unlike the message callbacks, the stale check here runs directly on the OkHttp thread,
        // so a superseded socket's close never reaches handleWsDisconnected.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (isStale(webSocket)) return
            // The diagnostic line records four flags: streaming, connected, capture job active and
            // heartbeat job active. A null job counts as inactive because of the == true
            // comparison.
            Timber.tag("TranslationDiag").w(
                "[ws_onClosed] code=$code reason=$reason ${sessionDiag.snapshot(
                    isStreamingState.value,
                    isConnectedState.value,
                    captureJobState.value?.isActive == true,
                    heartbeatJobState.value?.isActive == true
                )}"
            )
            Timber.tag("TranslationScreen").d("🔌 [WebSocket] 连接关闭: code=$code, reason=$reason")
            // Cleanup and any reconnect decision are left to handleWsDisconnected. The cause
            // "onClosed" and the reason string tell it which path ended the connection; for
            // example, the fallback close above yields code=1000 reason=negotiate_fallback.
            handleWsDisconnected(
                resumableClientRef = resumableClientRef,
                intentionalWsClose = intentionalWsClose,
                audioUplinkRef = audioUplinkRef,
                scope = scope,
                context = context,
                user = user,
                fromLangState = fromLangState,
                toLangState = toLangState,
                activeWsRef = activeWsRef,
                isConnectedState = isConnectedState,
                wsState = wsState,
                mainHandler = mainHandler,
                localMicWavFileRef = localMicWavFileRef,
                localMicWavRafRef = localMicWavRafRef,
                localMicWavDataSizeRef = localMicWavDataSizeRef,
                captureJobState = captureJobState,
                aecState = aecState,
                nsState = nsState,
                audioRecordState = audioRecordState,
                heartbeatJobState = heartbeatJobState,
                negotiateFallbackInProgress = negotiateFallbackInProgress,
                activeUplinkState = activeUplinkState,
                pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                micGuardAcquireJobState = micGuardAcquireJobState,
                isConnectingState = isConnectingState,
                scoWarmupJobState = scoWarmupJobState,
                isStreamingState = isStreamingState,
                showNetworkConnectionIssueDialogState = showNetworkConnectionIssueDialogState,
                sessionDiag = sessionDiag,
                resumableWasReconnecting = resumableWasReconnecting,
                streamingConnectGeneration = streamingConnectGeneration,
                pendingFinishingClientRef = pendingFinishingClientRef,
                networkMonitor = networkMonitor,
                audioQueueManager = audioQueueManager,
                autoTtsPlayer = autoTtsPlayer,
                ttsController = ttsController,
                streamingSessionStartMsState = streamingSessionStartMsState,
                streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                isDuckingState = isDuckingState,
                translateJobState = translateJobState,
                acceptTranslationTtsState = acceptTranslationTtsState,
                pendingReleaseTranslationRouteState = pendingReleaseTranslationRouteState,
                translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                previousAudioModeState = previousAudioModeState,
                previousSpeakerphoneOnState = previousSpeakerphoneOnState,
                audioManager = audioManager,
                originalNotificationVolumeState = originalNotificationVolumeState,
                currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                cause = "onClosed",
                reason = "code=$code reason=$reason"
            )
        }

        // OkHttp passes a null response when the failure happened without an HTTP reply, so every
        // response access here is null-safe. In that case the logs show http=null null.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (isStale(webSocket)) return
            // Logs the same four-flag snapshot as onClosed, but at error level and with the
            // throwable attached.
            Timber.tag("TranslationDiag").e(
                t,
                "[ws_onFailure] http=${response?.code} ${response?.message} ${sessionDiag.snapshot(
                    isStreamingState.value,
                    isConnectedState.value,
                    captureJobState.value?.isActive == true,
                    heartbeatJobState.value?.isActive == true
                )}"
            )
            Timber.tag("TranslationScreen").e(t, "❌ [WebSocket] 连接失败")
            Timber.tag("TranslationScreen").e("❌ [WebSocket] Response: ${response?.code} ${response?.message}")
            // Makes the same handoff as onClosed, with cause "onFailure". The reason carries the
            // exception message and the HTTP status; a connection that never got a reply yields
            // http=null null after the message.
            handleWsDisconnected(
                resumableClientRef = resumableClientRef,
                intentionalWsClose = intentionalWsClose,
                audioUplinkRef = audioUplinkRef,
                scope = scope,
                context = context,
                user = user,
                fromLangState = fromLangState,
                toLangState = toLangState,
                activeWsRef = activeWsRef,
                isConnectedState = isConnectedState,
                wsState = wsState,
                mainHandler = mainHandler,
                localMicWavFileRef = localMicWavFileRef,
                localMicWavRafRef = localMicWavRafRef,
                localMicWavDataSizeRef = localMicWavDataSizeRef,
                captureJobState = captureJobState,
                aecState = aecState,
                nsState = nsState,
                audioRecordState = audioRecordState,
                heartbeatJobState = heartbeatJobState,
                negotiateFallbackInProgress = negotiateFallbackInProgress,
                activeUplinkState = activeUplinkState,
                pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                micGuardAcquireJobState = micGuardAcquireJobState,
                isConnectingState = isConnectingState,
                scoWarmupJobState = scoWarmupJobState,
                isStreamingState = isStreamingState,
                showNetworkConnectionIssueDialogState = showNetworkConnectionIssueDialogState,
                sessionDiag = sessionDiag,
                resumableWasReconnecting = resumableWasReconnecting,
                streamingConnectGeneration = streamingConnectGeneration,
                pendingFinishingClientRef = pendingFinishingClientRef,
                networkMonitor = networkMonitor,
                audioQueueManager = audioQueueManager,
                autoTtsPlayer = autoTtsPlayer,
                ttsController = ttsController,
                streamingSessionStartMsState = streamingSessionStartMsState,
                streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                isDuckingState = isDuckingState,
                translateJobState = translateJobState,
                acceptTranslationTtsState = acceptTranslationTtsState,
                pendingReleaseTranslationRouteState = pendingReleaseTranslationRouteState,
                translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                previousAudioModeState = previousAudioModeState,
                previousSpeakerphoneOnState = previousSpeakerphoneOnState,
                audioManager = audioManager,
                originalNotificationVolumeState = originalNotificationVolumeState,
                currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                cause = "onFailure",
                reason = "msg=${t.message} http=${response?.code} ${response?.message}"
            )
        }
    }
