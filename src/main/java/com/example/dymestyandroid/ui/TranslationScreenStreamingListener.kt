/*
 * Connects one OkHttp WebSocket of the single-translate screen to the screen's shared state, audio
 * capture, heartbeat and message handling. Every callback first compares the connection's
 * generation number with the shared counter, so callbacks from a replaced socket are dropped and
 * that socket is closed. On open it does one of two things: it negotiates the binary uplink client
 * on an IO coroutine, or it sends a legacy START frame on the callback thread. After either step
 * it starts capture and then the heartbeat. If negotiation fails, the session switches to the
 * legacy protocol and streaming restarts. Text and binary frames are passed through runOnMain to
 * their handlers, and both close and failure go to handleWsDisconnected with a branch label.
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
import com.example.dymestyandroid.network.audio.session.TranslationSessionFailureKind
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
 * The listener keeps no state of its own. Every constructor argument is shared with the screen and
 * the helper functions it calls, so writes made here are seen there, and writes made there are
 * seen here. connectGen is fixed when the listener is built and is compared with
 * streamingConnectGeneration on each callback. The Array and LongArray parameters act as mutable
 * holders for the local mic WAV file, its RandomAccessFile and its data size. They are passed on
 * to the capture stop, restart and disconnect routines.
 */
internal class TranslationScreenStreamingListener(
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
    private val user: UserPrefs.User,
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
    private val localMicWavFileRef: Array<File?>,
    private val localMicWavRafRef: Array<RandomAccessFile?>,
    private val localMicWavDataSizeRef: LongArray,
    private val micPermissionMissingText: String,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    private val pendingMicGuardHandoffToken: AtomicReference<Long?>,
    private val pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    private val resumableWasReconnecting: AtomicBoolean,
    private val busKey: String,
    private val ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    private val autoTtsPlayer: AutoTtsPlayer,
    private val lastTranslatedEphemeralLength: Ref.IntRef,
    private val committedLines: MutableSet<String>,
    private val translatedTexts: MutableSet<String>,
    private val segmentTracker: RealtimeTranslationSegmentTracker,
    private val currentTranslationHistoryIdState: MutableState<Long>,
    private val legacySpeechSequence: AtomicInteger,
    private val isDuckingState: MutableState<Boolean>,
    private val speechRateRef: AtomicReference<Double>,
    private val ttsVoicePackState: State<TtsVoicesPackData>,
    private val committedSourceState: MutableState<String>,
    private val translatedTextState: MutableState<String>,
    private val ephemeralSourceState: MutableState<String>,
    private val lastProcessedSourceLengthState: MutableState<Int>,
    private val ephemeralTimeoutJobState: MutableState<Job?>,
    private val isPlaybackMutedState: MutableState<Boolean>,
    private val acceptTranslationTtsState: MutableState<Boolean>,
    private val enableEphemeralTimeoutState: MutableState<Boolean>,
    private val ephemeralTimeout: Long,
    private val translateJobState: MutableState<Job?>,
    private val micGuardAcquireJobState: MutableState<Job?>,
    private val pendingReleaseTranslationRouteState: MutableState<Boolean>,
    private val previousAudioModeState: MutableState<Int>,
    private val previousSpeakerphoneOnState: MutableState<Boolean>,
    private val originalNotificationVolumeState: MutableIntState,
    private val showTimeoutDialogState: MutableState<Boolean>,
    private val terminalFailureTipKindState: MutableState<TranslationSessionFailureKind?>,
    private val showNetworkConnectionIssueDialogState: MutableState<Boolean>,
    private val hasMicPermissionState: MutableState<Boolean>,
    private val pendingStartAfterPermissionState: MutableState<Boolean>,
    private val isRequestingMicPermissionState: MutableState<Boolean>,
    private val glassesConnectedState: State<Boolean>,
    private val networkBannerState: State<TranslationNetworkMonitor.BannerState>,
    private val textToSpeechState: MutableState<TextToSpeech?>
) : WebSocketListener() {

    // A callback from a superseded connection closes that socket and is ignored.
    private fun isStale(webSocket: WebSocket): Boolean {
        // Only an exact match with the shared counter counts as current. For example, a listener
        // built with connectGen 3 gets true here on every callback after the counter has moved to
        // 4.
        if (connectGen == streamingConnectGeneration.get()) return false
        // Code 1000 is the normal WebSocket closure status. runCatching stops an exception from
        // closing an already dead socket from leaking out of the callback.
        runCatching { webSocket.close(1000, "superseded") }
        Timber.tag("TranslationScreen").d("⚠️ [WebSocket] 忽略过期连接回调 gen=$connectGen")
        return true
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The generation check runs before any shared state is touched, so a late open from an
        // older attempt cannot overwrite wsState or activeWsRef belonging to the current one.
        if (isStale(webSocket)) return
        Timber.tag("TranslationScreen").d("✅ [WebSocket] 连接成功")
        Timber.tag("TranslationScreen").d("✅ [WebSocket] Response: code=${response.code}, message=${response.message}")
        // The protocol choice is read once here, so a change to forceLegacyUplink while this
        // callback runs only affects later opens. After a failed v2 negotiation the flag is true,
        // and the retried connection's open takes the legacy branch below.
        val useV2 = !forceLegacyUplink.get()
        // Inside runOnMain, the screen's connection flags, the active socket reference,
        // Bluetooth-loss abort, call volume, glasses translate mode and the network monitor's open
        // notice are all updated in one block.
        mainHandler.runOnMain {
            wsState.value = webSocket
            activeWsRef.set(webSocket)
            isConnectingState.value = false
            isStreamingState.value = true
            isConnectedState.value = true
            audioQueueManager.setAbortOnBluetoothLost(true)
            ensureTranslationVoiceCallVolume(audioManager)
            context.notifyGlassesTranslateMode(true)
            // The same connectGen is given to the monitor here and in the onSendRejected callback
            // below, so the open notice and rejected-send reports carry the same generation.
            networkMonitor.notifyConnectionOpened(connectGen)
            Timber.tag("TranslationScreen").d("✅ [WebSocket] 状态更新: isStreaming=true, isConnected=true useV2=$useV2")
        }
        // The language pair is read from the state holders once, when the connection opens. Both
        // the v2 options and the legacy START frame use this snapshot, so a language change after
        // this point does not reach this connection.
        val sendLangs = buildSingleTranslateSendLanguages(fromLangState.value, toLangState.value)
        if (useV2) {
            // Negotiation runs on Dispatchers.IO in the shared scope, so onOpen returns without
            // waiting for it. The generation is checked again at the start because the coroutine
            // may begin after a newer connection has already replaced this one.
            scope.launch(Dispatchers.IO) {
                if (isStale(webSocket)) return@launch
                // onFrameEncoded passes every encoded frame to the network monitor. onSendRejected
                // reports rejected sends together with this generation and the intentional-close
                // flag as it is at that moment. connectGeneration carries the same number as a
                // Long.
                val client = AudioUplinkClient(
                    ws = webSocket,
                    scope = scope,
                    options = AudioUplinkClient.Options(
                        sessionKind = "single_translate",
                        channels = 1,
                        recognitionLang = sendLangs.recognitionLang,
                        sourceLang = sendLangs.sourceLang,
                        targetLang = sendLangs.targetLang,
                        opusEncoderFactory = ConcentusOpusEncoderAdapter.factory,
                        autoConfigureOnAttach = true,
                        onError = { Timber.tag("TranslationScreen").e(it, "AudioUplink error") },
                        onFrameEncoded = { networkMonitor.onAudioProduced(it) },
                        onSendRejected = { networkMonitor.recordSendRejected(connectGen, intentionalWsClose.get(), it) },
                        connectGeneration = connectGen.toLong()
                    )
                )
                // The client is published to audioUplinkRef before start(), so other code reading
                // the reference during negotiation already finds it. activeUplinkState is only set
                // once start() has succeeded and the re-check below has passed.
                audioUplinkRef.set(client)
                try {
                    // Any exception from start() is treated as a failed negotiation and goes to
                    // the catch block, which switches to the legacy protocol.
                    client.start()
                    // start() may take some time, so staleness is checked again. If the generation
                    // moved or the session was closed on purpose meanwhile, the new client is
                    // disposed and never wired to capture.
                    if (isStale(webSocket) || intentionalWsClose.get()) {
                        client.dispose()
                        // compareAndSet clears the reference only while it still holds this
                        // client, so an uplink already stored by a newer connection is left alone.
                        audioUplinkRef.compareAndSet(client, null)
                        mainHandler.runOnMain { activeUplinkState.value = null }
                        return@launch
                    }
                    // The log labels the recognition language as sourceLang, while
                    // sendLangs.sourceLang itself is not printed.
                    Timber.tag("TranslationScreen").i("🌐 [AudioUplink v2] negotiated binary sourceLang=${sendLangs.recognitionLang} targetLang=${sendLangs.targetLang}")
                    // Capture and heartbeat start only after start() has returned and the second
                    // staleness check has passed.
                    mainHandler.runOnMain { activeUplinkState.value = client }
                    // Capture gets this socket and the same shared references used here, including
                    // audioUplinkRef, which now holds the started client.
                    startAudioCapture(
                        context = context,
                        wsClient = webSocket,
                        user = user,
                        fromLangState = fromLangState,
                        toLangState = toLangState,
                        streamingConnectGeneration = streamingConnectGeneration,
                        streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                        streamingSessionStartMsState = streamingSessionStartMsState,
                        aecState = aecState,
                        nsState = nsState,
                        audioRecordState = audioRecordState,
                        captureJobState = captureJobState,
                        sessionDiag = sessionDiag,
                        resumableClientRef = resumableClientRef,
                        lastCodecNetworkUpdateAt = lastCodecNetworkUpdateAt,
                        networkMonitor = networkMonitor,
                        audioUplinkRef = audioUplinkRef,
                        intentionalWsClose = intentionalWsClose,
                        isStreamingState = isStreamingState,
                        isConnectedState = isConnectedState,
                        heartbeatJobState = heartbeatJobState,
                        scoWarmupJobState = scoWarmupJobState,
                        translationInputDeviceRef = translationInputDeviceRef,
                        translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                        scope = scope,
                    )
                    // The heartbeat starts after capture and is bound to this socket through
                    // wsClientRef. It also gets the capture job holder, the generation counter and
                    // the intentional-close flag.
                    startHeartbeat(
                        scope = scope,
                        heartbeatJobState = heartbeatJobState,
                        audioUplinkRef = audioUplinkRef,
                        networkMonitor = networkMonitor,
                        sessionDiag = sessionDiag,
                        captureJobState = captureJobState,
                        streamingConnectGeneration = streamingConnectGeneration,
                        intentionalWsClose = intentionalWsClose,
                        isStreamingState = isStreamingState,
                        isConnectedState = isConnectedState,
                        wsClientRef = webSocket
                    )
                } catch (e: Exception) {
                    // Negotiation failed: drop the v2 uplink and reconnect with the legacy protocol.
                    Timber.tag("TranslationScreen").e(e, "❌ [AudioUplink v2] negotiate failed → fallback legacy")
                    // The dispose and conditional clear match the stale path above. A failed
                    // client is removed from audioUplinkRef unless a newer client has already
                    // replaced it.
                    client.dispose()
                    audioUplinkRef.compareAndSet(client, null)
                    // With this flag set, every later onOpen that reads it takes the binary START
                    // frame path instead of negotiating again.
                    forceLegacyUplink.set(true)
                    // The fallback flag is raised before the socket is closed, so it is already
                    // set when this socket's close is reported and handleWsDisconnected receives
                    // it.
                    negotiateFallbackInProgress.set(true)
                    runCatching { webSocket.close(1000, "negotiate_fallback") }
                    // Cleanup and restart run inside runOnMain. The two early returns clear the
                    // fallback flag without restarting in two cases: the session was closed on
                    // purpose, or a newer connection generation has already taken over.
                    mainHandler.runOnMain {
                        activeUplinkState.value = null
                        if (intentionalWsClose.get()) {
                            negotiateFallbackInProgress.set(false)
                            return@runOnMain
                        }
                        if (connectGen != streamingConnectGeneration.get()) {
                            negotiateFallbackInProgress.set(false)
                            return@runOnMain
                        }
                        // The socket references and all connection flags are cleared before
                        // restarting, so the screen shows the disconnected state until the new
                        // connection opens.
                        wsState.value = null
                        activeWsRef.set(null)
                        isConnectingState.value = false
                        isStreamingState.value = false
                        isConnectedState.value = false
                        // Capture is stopped before the heartbeat and before the restart. The WAV
                        // holders and the AudioRecord, echo canceler and noise suppressor state
                        // holders are handed to stopAudioCapture before startStreaming runs.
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
                        // startStreaming receives the full shared state, including
                        // forceLegacyUplink, which is now true, so the new connection's onOpen
                        // takes the legacy branch. fromNegotiateFallback is passed as false.
                        startStreaming(
                            context = context,
                            user = user,
                            fromLangState = fromLangState,
                            toLangState = toLangState,
                            speechRateRef = speechRateRef,
                            ttsVoicePackState = ttsVoicePackState,
                            hasMicPermissionState = hasMicPermissionState,
                            requestPermissionLauncher = requestPermissionLauncher,
                            micPermissionMissingText = micPermissionMissingText,
                            pendingStartAfterPermissionState = pendingStartAfterPermissionState,
                            isRequestingMicPermissionState = isRequestingMicPermissionState,
                            streamingConnectGeneration = streamingConnectGeneration,
                            wsState = wsState,
                            activeWsRef = activeWsRef,
                            isConnectingState = isConnectingState,
                            isStreamingState = isStreamingState,
                            isConnectedState = isConnectedState,
                            networkMonitor = networkMonitor,
                            sessionDiag = sessionDiag,
                            resumableClientRef = resumableClientRef,
                            resumableWasReconnecting = resumableWasReconnecting,
                            segmentTracker = segmentTracker,
                            ttsController = ttsController,
                            autoTtsPlayer = autoTtsPlayer,
                            audioQueueManager = audioQueueManager,
                            busKey = busKey,
                            committedLines = committedLines,
                            committedSourceState = committedSourceState,
                            translatedTextState = translatedTextState,
                            translatedTexts = translatedTexts,
                            ephemeralSourceState = ephemeralSourceState,
                            lastProcessedSourceLengthState = lastProcessedSourceLengthState,
                            lastTranslatedEphemeralLength = lastTranslatedEphemeralLength,
                            ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                            enableEphemeralTimeoutState = enableEphemeralTimeoutState,
                            ephemeralTimeout = ephemeralTimeout,
                            translateJobState = translateJobState,
                            currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                            legacySpeechSequence = legacySpeechSequence,
                            isDuckingState = isDuckingState,
                            translationInputDeviceRef = translationInputDeviceRef,
                            glassesConnectedState = glassesConnectedState,
                            networkBannerState = networkBannerState,
                            pendingFinishingClientRef = pendingFinishingClientRef,
                            streamingSessionStartMsState = streamingSessionStartMsState,
                            streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                            intentionalWsClose = intentionalWsClose,
                            pendingReleaseTranslationRouteState = pendingReleaseTranslationRouteState,
                            audioUplinkRef = audioUplinkRef,
                            localMicWavFileRef = localMicWavFileRef,
                            localMicWavRafRef = localMicWavRafRef,
                            localMicWavDataSizeRef = localMicWavDataSizeRef,
                            aecState = aecState,
                            nsState = nsState,
                            audioRecordState = audioRecordState,
                            captureJobState = captureJobState,
                            heartbeatJobState = heartbeatJobState,
                            mainHandler = mainHandler,
                            textToSpeechState = textToSpeechState,
                            pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                            translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                            micGuardAcquireJobState = micGuardAcquireJobState,
                            translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                            forceLegacyUplink = forceLegacyUplink,
                            activeUplinkState = activeUplinkState,
                            scoWarmupJobState = scoWarmupJobState,
                            terminalFailureTipKindState = terminalFailureTipKindState,
                            showNetworkConnectionIssueDialogState = showNetworkConnectionIssueDialogState,
                            showTimeoutDialogState = showTimeoutDialogState,
                            acceptTranslationTtsState = acceptTranslationTtsState,
                            isPlaybackMutedState = isPlaybackMutedState,
                            previousAudioModeState = previousAudioModeState,
                            previousSpeakerphoneOnState = previousSpeakerphoneOnState,
                            audioManager = audioManager,
                            originalNotificationVolumeState = originalNotificationVolumeState,
                            lastCodecNetworkUpdateAt = lastCodecNetworkUpdateAt,
                            negotiateFallbackInProgress = negotiateFallbackInProgress,
                            scope = scope,
                            fromNegotiateFallback = false
                        )
                        // The fallback flag is cleared only after startStreaming returns, so it
                        // stays set for the whole restart.
                        negotiateFallbackInProgress.set(false)
                    }
                }
            }
        } else {
            // The legacy path runs directly on the callback thread, not on a coroutine. It sends
            // one START frame built from the recognition and target languages, with no separate
            // source language.
            try {
                val sent = webSocket.send(
                    RealtimeTranslationWsProtocol.encodeStartFrame(
                        sendLangs.recognitionLang,
                        sendLangs.targetLang
                    )
                )
                // A false return from send is reported with the intentional-close argument fixed
                // at false and the reason "unexpected". Capture still starts below.
                if (!sent) networkMonitor.recordSendRejected(connectGen, false, "unexpected")
                Timber.tag("TranslationScreen").i("🌐 [Binary START] sourceLang=${sendLangs.recognitionLang}, targetLang=${sendLangs.targetLang}")
            } catch (e: Exception) {
                // A send exception is only logged. Control then goes on to capture and heartbeat
                // exactly as it would after a successful send.
                Timber.tag("TranslationScreen").e(e, "❌ [Binary START] 发送失败")
            }
            // This is the same capture call as in the v2 path, except that this callback has put
            // no client into audioUplinkRef.
            startAudioCapture(
                context = context,
                wsClient = webSocket,
                user = user,
                fromLangState = fromLangState,
                toLangState = toLangState,
                streamingConnectGeneration = streamingConnectGeneration,
                streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                streamingSessionStartMsState = streamingSessionStartMsState,
                aecState = aecState,
                nsState = nsState,
                audioRecordState = audioRecordState,
                captureJobState = captureJobState,
                sessionDiag = sessionDiag,
                resumableClientRef = resumableClientRef,
                lastCodecNetworkUpdateAt = lastCodecNetworkUpdateAt,
                networkMonitor = networkMonitor,
                audioUplinkRef = audioUplinkRef,
                intentionalWsClose = intentionalWsClose,
                isStreamingState = isStreamingState,
                isConnectedState = isConnectedState,
                heartbeatJobState = heartbeatJobState,
                scoWarmupJobState = scoWarmupJobState,
                translationInputDeviceRef = translationInputDeviceRef,
                translationRouteLeaseHeldState = translationRouteLeaseHeldState,
                scope = scope,
            )
            // The legacy heartbeat is started after capture and bound to this socket, the same as
            // in the v2 path.
            startHeartbeat(
                scope = scope,
                heartbeatJobState = heartbeatJobState,
                audioUplinkRef = audioUplinkRef,
                networkMonitor = networkMonitor,
                sessionDiag = sessionDiag,
                captureJobState = captureJobState,
                streamingConnectGeneration = streamingConnectGeneration,
                intentionalWsClose = intentionalWsClose,
                isStreamingState = isStreamingState,
                isConnectedState = isConnectedState,
                wsClientRef = webSocket
            )
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // The staleness check sits inside the runOnMain block, so it sees the generation counter
        // as it is when the block runs, not when the frame arrived.
        mainHandler.runOnMain {
            if (isStale(webSocket)) return@runOnMain
            // handleTranscriptMessage gets activeWsRef as wsClientRef. This is the shared
            // current-socket reference, not the webSocket that delivered this frame.
            handleTranscriptMessage(
                text = text,
                currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                context = context,
                mainHandler = mainHandler,
                networkMonitor = networkMonitor,
                audioQueueManager = audioQueueManager,
                segmentTracker = segmentTracker,
                committedLines = committedLines,
                committedSourceState = committedSourceState,
                translatedTextState = translatedTextState,
                translatedTexts = translatedTexts,
                ephemeralSourceState = ephemeralSourceState,
                lastProcessedSourceLengthState = lastProcessedSourceLengthState,
                lastTranslatedEphemeralLength = lastTranslatedEphemeralLength,
                legacySpeechSequence = legacySpeechSequence,
                isDuckingState = isDuckingState,
                speechRateRef = speechRateRef,
                ttsVoicePackState = ttsVoicePackState,
                ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                enableEphemeralTimeoutState = enableEphemeralTimeoutState,
                ephemeralTimeout = ephemeralTimeout,
                translateJobState = translateJobState,
                ttsController = ttsController,
                isPlaybackMutedState = isPlaybackMutedState,
                acceptTranslationTtsState = acceptTranslationTtsState,
                scope = scope,
                resumableClientRef = resumableClientRef,
                pendingFinishingClientRef = pendingFinishingClientRef,
                streamingConnectGeneration = streamingConnectGeneration,
                resumableWasReconnecting = resumableWasReconnecting,
                intentionalWsClose = intentionalWsClose,
                fromLangState = fromLangState,
                toLangState = toLangState,
                sessionDiag = sessionDiag,
                audioUplinkRef = audioUplinkRef,
                autoTtsPlayer = autoTtsPlayer,
                user = user,
                isStreamingState = isStreamingState,
                isConnectedState = isConnectedState,
                captureJobState = captureJobState,
                heartbeatJobState = heartbeatJobState,
                streamingSessionStartMsState = streamingSessionStartMsState,
                audioManager = audioManager,
                wsClientRef = activeWsRef,
                isConnectingState = isConnectingState,
                translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                micGuardAcquireJobState = micGuardAcquireJobState,
                streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                scoWarmupJobState = scoWarmupJobState,
                translationInputDeviceRef = translationInputDeviceRef,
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
                originalNotificationVolumeState = originalNotificationVolumeState,
                showTimeoutDialogState = showTimeoutDialogState
            )
        }
    }

    // Binary frames follow the same route as text frames, but the raw ByteString goes to
    // handleBinaryWsMessage.
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        mainHandler.runOnMain {
            // As with text frames, staleness is judged when the runOnMain block runs, so frames
            // still queued when a newer connection starts are dropped.
            if (isStale(webSocket)) return@runOnMain
            // The binary handler gets the same shared state as the text handler, with activeWsRef
            // again passed as wsClientRef.
            handleBinaryWsMessage(
                bytes = bytes,
                currentTranslationHistoryIdState = currentTranslationHistoryIdState,
                context = context,
                mainHandler = mainHandler,
                networkMonitor = networkMonitor,
                audioQueueManager = audioQueueManager,
                audioUplinkRef = audioUplinkRef,
                segmentTracker = segmentTracker,
                committedLines = committedLines,
                committedSourceState = committedSourceState,
                translatedTextState = translatedTextState,
                translatedTexts = translatedTexts,
                ephemeralSourceState = ephemeralSourceState,
                lastProcessedSourceLengthState = lastProcessedSourceLengthState,
                lastTranslatedEphemeralLength = lastTranslatedEphemeralLength,
                legacySpeechSequence = legacySpeechSequence,
                isDuckingState = isDuckingState,
                speechRateRef = speechRateRef,
                ttsVoicePackState = ttsVoicePackState,
                ephemeralTimeoutJobState = ephemeralTimeoutJobState,
                enableEphemeralTimeoutState = enableEphemeralTimeoutState,
                ephemeralTimeout = ephemeralTimeout,
                translateJobState = translateJobState,
                ttsController = ttsController,
                isPlaybackMutedState = isPlaybackMutedState,
                acceptTranslationTtsState = acceptTranslationTtsState,
                scope = scope,
                resumableClientRef = resumableClientRef,
                pendingFinishingClientRef = pendingFinishingClientRef,
                streamingConnectGeneration = streamingConnectGeneration,
                resumableWasReconnecting = resumableWasReconnecting,
                intentionalWsClose = intentionalWsClose,
                fromLangState = fromLangState,
                toLangState = toLangState,
                sessionDiag = sessionDiag,
                autoTtsPlayer = autoTtsPlayer,
                user = user,
                isStreamingState = isStreamingState,
                isConnectedState = isConnectedState,
                captureJobState = captureJobState,
                heartbeatJobState = heartbeatJobState,
                streamingSessionStartMsState = streamingSessionStartMsState,
                audioManager = audioManager,
                wsClientRef = activeWsRef,
                isConnectingState = isConnectingState,
                translationMicGuardLeaseRef = translationMicGuardLeaseRef,
                pendingMicGuardHandoffToken = pendingMicGuardHandoffToken,
                micGuardAcquireJobState = micGuardAcquireJobState,
                streamingReadyLoggedGenState = streamingReadyLoggedGenState,
                scoWarmupJobState = scoWarmupJobState,
                translationInputDeviceRef = translationInputDeviceRef,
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
                originalNotificationVolumeState = originalNotificationVolumeState,
                showTimeoutDialogState = showTimeoutDialogState
            )
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Unlike the message callbacks, close and failure check staleness on the callback thread,
        // before anything is logged or torn down.
        if (isStale(webSocket)) return
        // The diag snapshot gets the two connection flags and whether the capture and heartbeat
        // jobs are active. A null job counts as inactive, because the null-safe call yields null,
        // which does not equal true.
        Timber.tag("TranslationDiag").w("[ws_onClosed] code=$code reason=$reason ${sessionDiag.snapshot(isStreamingState.value, isConnectedState.value, captureJobState.value?.isActive == true, heartbeatJobState.value?.isActive == true)}")
        Timber.tag("TranslationScreen").d("🔌 [WebSocket] 连接关闭: code=$code, reason=$reason")
        // Close and failure share one teardown routine and pass it identical state. They differ
        // only in the branch label and the detail string, which here holds the close code and
        // reason.
        handleWsDisconnected(
            streamingConnectGeneration = streamingConnectGeneration,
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
            terminalFailureTipKindState = terminalFailureTipKindState,
            showNetworkConnectionIssueDialogState = showNetworkConnectionIssueDialogState,
            sessionDiag = sessionDiag,
            resumableWasReconnecting = resumableWasReconnecting,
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
            branch = "onClosed",
            detail = "code=$code reason=$reason"
        )
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (isStale(webSocket)) return
        // The response may be null on failure, so its code and message print as null in both log
        // lines and in the detail string below.
        Timber.tag("TranslationDiag").e(t, "[ws_onFailure] http=${response?.code} ${response?.message} ${sessionDiag.snapshot(isStreamingState.value, isConnectedState.value, captureJobState.value?.isActive == true, heartbeatJobState.value?.isActive == true)}")
        Timber.tag("TranslationScreen").e(t, "❌ [WebSocket] 连接失败")
        Timber.tag("TranslationScreen").e("❌ [WebSocket] Response: ${response?.code} ${response?.message}")
        // This is the same teardown as in onClosed. It is labelled onFailure, and its detail
        // string holds the throwable's message and any HTTP status and message.
        handleWsDisconnected(
            streamingConnectGeneration = streamingConnectGeneration,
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
            terminalFailureTipKindState = terminalFailureTipKindState,
            showNetworkConnectionIssueDialogState = showNetworkConnectionIssueDialogState,
            sessionDiag = sessionDiag,
            resumableWasReconnecting = resumableWasReconnecting,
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
            branch = "onFailure",
            detail = "msg=${t.message} http=${response?.code} ${response?.message}"
        )
    }
}
