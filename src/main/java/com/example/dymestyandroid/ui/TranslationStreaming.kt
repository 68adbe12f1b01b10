/*
 * Session functions of the live translation screen. They take the screen's state holders by
 * reference (the same instances TranslationScreen created), so what they set is what the screen
 * shows. Threading: startStreaming, stopStreaming and the message handlers run on the main thread;
 * capture and the socket work run on Dispatchers.IO and post their state changes back with
 * runOnMain.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.TranslateReq
import com.example.dymestyandroid.api.TtsVoicesPackData
import com.example.dymestyandroid.audio.BluetoothScoController
import com.example.dymestyandroid.audio.SystemAudioRouteSteward
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.background.acquireTranslationMicGuardLease
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.diag.TranslationAlignLog
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.AudioUplinkMessages
import com.example.dymestyandroid.network.audio.RealtimeTranslationFeatures
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.network.audio.session.TranslationSessionFailureKind
import com.example.dymestyandroid.service.TranslationNotificationStopBridge
import com.example.dymestyandroid.service.TranslationOverlayTicker
import com.example.dymestyandroid.service.TranslationSessionService
import com.example.dymestyandroid.service.TranslationSessionTerminalNotifier
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONObject
import timber.log.Timber

/**
 * Timber tag for the session's flow: starts, capture end, socket and finish errors, and the
 * verbose trace of applied events.
 */
private const val STREAM_TAG = "TranslationScreen"
/**
 * Timber tag for the bracketed diagnostic events such as [stop], [connect_timeout], [ws_failed],
 * [heartbeat] and [route_release], which are easier to filter apart from the flow log.
 */
private const val DIAG_TAG = "TranslationDiag"

/** A connection that has not opened after this long is given up. */
private const val CONNECT_TIMEOUT_MS = 15_000L

/**
 * startHeartbeat waits this long before each send, so the first heartbeat leaves 5 s after it
 * starts, and a loop turn that finds the socket not connected sends nothing and waits again.
 */
private const val HEARTBEAT_INTERVAL_MS = 5_000L

/** Codec hints go to the uplink at most this often. */
private const val CODEC_NETWORK_UPDATE_INTERVAL_MS = 500L

/** 20 ms of 16 kHz mono PCM per read. */
private const val CAPTURE_FRAME_SAMPLES = 320

/**
 * Capture rate in Hz, used for both getMinBufferSize and the AudioRecord. With
 * CAPTURE_FRAME_SAMPLES = 320 a full read is 320 / 16 000 = 20 ms, which is 640 bytes as 16-bit
 * PCM.
 */
private const val SAMPLE_RATE = 16_000

/**
 * One lazily built client is shared by every connection of this file: the plain socket below and
 * the resumable client's connect. A read timeout of 0 turns off OkHttp's read timeout, so a quiet
 * stream is not cut. The 5 s ping makes OkHttp fail the socket when pongs stop coming back.
 */
private val translationSocketClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(5, TimeUnit.SECONDS)
        .build()
}

/**
 * One recognition or translation event of the streaming socket. JSON frames carry
 * `data.event` = "transcript" (text, translatedText, isFinal, segmentId, streamIndex),
 * "translation_update" (segmentId, translatedText, streamIndex) or "failed" (error); binary frames
 * carry the same through [RealtimeTranslationWsProtocol].
 */
internal sealed class TranslationWsEvent {
    /**
     * JSON frames fill segmentId with null when it is missing or blank. They fill streamIndex
     * through the protocol helper. Binary frames always give null for both.
     */
    data class Transcript(
        val isFinal: Boolean,
        val text: String,
        val translatedText: String,
        val segmentId: String?,
        val streamIndex: Int?,
    ) : TranslationWsEvent()

    /**
     * segmentId is never null here, but a JSON frame without one yields an empty string, which the
     * segment tracker then receives as is.
     */
    data class TranslationUpdate(
        val segmentId: String,
        val translatedText: String,
        val streamIndex: Int?,
    ) : TranslationWsEvent()

    /**
     * The JSON path falls back to the text "failed" when the frame carries no error.
     */
    data class Failed(val error: String) : TranslationWsEvent()
}

/** Null for frames that are no recognition event (session control, audio status, heartbeat). */
internal fun parseTranslationWsEvent(raw: String): TranslationWsEvent? = try {
    // Invalid JSON throws inside JSONObject and ends in the catch below. A missing or non-object
    // "data" gives null, and the when below then takes its else branch.
    val data = JSONObject(raw).optJSONObject("data")
    // A missing "event" reads as an empty string, so frames of unknown or absent event type fall
    // through to null, like session-control frames.
    when (data?.optString("event")) {
        "transcript" -> TranslationWsEvent.Transcript(
            isFinal = data.optBoolean("isFinal", false),
            text = data.optString("text", ""),
            translatedText = data.optString("translatedText", ""),
            segmentId = data.optString("segmentId", "").ifBlank { null },
            streamIndex = RealtimeTranslationWsProtocol.parseStreamIndexFromData(data),
        )
        "translation_update" -> TranslationWsEvent.TranslationUpdate(
            segmentId = data.optString("segmentId", ""),
            translatedText = data.optString("translatedText", ""),
            streamIndex = RealtimeTranslationWsProtocol.parseStreamIndexFromData(data),
        )
        "failed" -> TranslationWsEvent.Failed(data.optString("error", "failed"))
        else -> null
    }
} catch (_: Exception) {
    // Any parse exception is swallowed, so a malformed frame is dropped as if it were not a
    // recognition event, and the session goes on.
    null
}

/**
 * Binary counterpart of the JSON parser. RealtimeTranslationWsProtocol.parseFrame decides what a
 * frame is, and a null from it passes straight through as null. Binary transcripts carry no
 * segment id or stream index, so the tracker gets nulls for both.
 */
internal fun parseTranslationWsEvent(bytes: ByteString): TranslationWsEvent? =
    when (val frame = RealtimeTranslationWsProtocol.parseFrame(bytes)) {
        is RealtimeTranslationWsProtocol.BinaryWsFrame.Transcript ->
            TranslationWsEvent.Transcript(frame.isFinal, frame.text, frame.translatedText, null, null)
        is RealtimeTranslationWsProtocol.BinaryWsFrame.TranslationUpdate ->
            TranslationWsEvent.TranslationUpdate(frame.segmentId, frame.translatedText, frame.streamIndex)
        is RealtimeTranslationWsProtocol.BinaryWsFrame.Failed -> TranslationWsEvent.Failed(frame.error)
        // A frame the protocol does not map to an event is ignored by the handlers, the same as a
        // JSON control frame.
        null -> null
    }

/**
 * Starts a translation session: asks for the microphone when it is missing, takes the audio
 * route, the foreground service and the notification, and opens the streaming socket. Capture
 * starts once the socket (and its uplink) is ready. [userInitiated] false is a restart after a
 * failed binary negotiation; it keeps the texts of the session.
 */
internal fun startStreaming(
    forceLegacyUplink: AtomicBoolean,
    micPermissionMissingText: String,
    requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    intentionalWsClose: AtomicBoolean,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    user: UserPrefs.User?,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    scope: CoroutineScope,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    resumableWasReconnecting: AtomicBoolean,
    busKey: String,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    autoTtsPlayer: AutoTtsPlayer,
    audioQueueManager: AudioQueueManager,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    audioManager: AudioManager,
    lastTranslatedEphemeralLength: Ref.IntRef,
    committedLines: MutableSet<String>,
    translatedTexts: MutableSet<String>,
    segmentTracker: RealtimeTranslationSegmentTracker,
    sessionDiag: TranslationSessionDiag,
    isStreamingState: MutableState<Boolean>,
    isConnectingState: MutableState<Boolean>,
    hasMicPermissionState: MutableState<Boolean>,
    pendingStartAfterPermissionState: MutableState<Boolean>,
    isRequestingMicPermissionState: MutableState<Boolean>,
    ephemeralSourceState: MutableState<String>,
    micGuardAcquireJobState: MutableState<Job?>,
    fromLangState: MutableState<String>,
    toLangState: MutableState<String>,
    speechRateRef: AtomicReference<Double>,
    translationInputDeviceRef: AtomicReference<String?>,
    networkMonitor: TranslationNetworkMonitor,
    ttsVoicePackState: State<TtsVoicesPackData?>,
    glassesConnectedState: State<Boolean>,
    networkBannerState: State<TranslationNetworkMonitor.BannerState>,
    streamingSessionStartMsState: MutableLongState,
    streamingReadyLoggedGenState: MutableIntState,
    pendingReleaseTranslationRouteState: MutableState<Boolean>,
    acceptTranslationTtsState: MutableState<Boolean>,
    isPlaybackMutedState: MutableState<Boolean>,
    textToSpeechState: MutableState<TextToSpeech?>,
    wsState: MutableState<WebSocket?>,
    previousAudioModeState: MutableState<Int>,
    previousSpeakerphoneOnState: MutableState<Boolean>,
    committedSourceState: MutableState<String>,
    translatedTextState: MutableState<String>,
    lastProcessedSourceLengthState: MutableState<Int>,
    currentTranslationHistoryIdState: MutableState<Long?>,
    ephemeralTimeoutJobState: MutableState<Job?>,
    scoWarmupJobState: MutableState<Job?>,
    translationRouteLeaseHeldState: MutableState<Boolean>,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    isConnectedState: MutableState<Boolean>,
    mainHandler: Handler,
    legacySpeechSequence: AtomicInteger,
    isDuckingState: MutableState<Boolean>,
    enableEphemeralTimeoutState: MutableState<Boolean>,
    ephemeralTimeout: Long,
    translateJobState: MutableState<Job?>,
    captureJobState: MutableState<Job?>,
    heartbeatJobState: MutableState<Job?>,
    aecState: MutableState<AcousticEchoCanceler?>,
    nsState: MutableState<NoiseSuppressor?>,
    audioRecordState: MutableState<AudioRecord?>,
    originalNotificationVolumeState: MutableIntState,
    showTimeoutDialogState: MutableState<Boolean>,
    activeUplinkState: MutableState<AudioUplinkClient?>,
    showNetworkConnectionIssueDialogState: MutableState<Boolean>,
    lastCodecNetworkUpdateAt: AtomicLong,
    negotiateFallbackInProgress: AtomicBoolean,
    userInitiated: Boolean = true,
) {
    // Without the microphone nothing else is touched: no generation bump, no route, no service.
    // The whole start is repeated once the permission result arrives.
    if (!hasMicPermissionState.value) {
        // The launcher's result resumes the start once the user grants the microphone.
        if (!isRequestingMicPermissionState.value) {
            Timber.tag(STREAM_TAG).i("start waits for the microphone permission: $micPermissionMissingText")
            // isRequestingMicPermissionState keeps the system dialog from being launched a second
            // time when start is pressed again while it is still up; the second press only
            // returns.
            pendingStartAfterPermissionState.value = true
            isRequestingMicPermissionState.value = true
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        return
    }
    // A second user start during a live or connecting session is ignored. A restart with
    // userInitiated false passes even while connecting, because it replaces the connection that
    // failed its negotiation.
    if (userInitiated && (isStreamingState.value || isConnectingState.value)) return

    // The stop of the previous session left this flag true. Without clearing it, the new
    // connection's failures would be read as intended closes: the Failed handlers,
    // handleWsDisconnected and the FAILED state all return early on it.
    intentionalWsClose.set(false)
    // Every start and every stop increments the generation, and each callback compares the value
    // it captured. Example: start takes gen 4, a stop moves it to 5, and a late READY or timeout
    // carrying 4 is dropped.
    val connectGen = streamingConnectGeneration.incrementAndGet()
    isConnectingState.value = true
    isConnectedState.value = false
    // Only a start the user asked for wipes the texts, the tracker, the diagnostics and the start
    // time. A restart keeps them, so the screen keeps its transcript and the stop's duration
    // covers the whole session.
    if (userInitiated) {
        segmentTracker.clear()
        committedLines.clear()
        translatedTexts.clear()
        lastTranslatedEphemeralLength.element = 0
        lastProcessedSourceLengthState.value = 0
        committedSourceState.value = ""
        ephemeralSourceState.value = ""
        translatedTextState.value = ""
        currentTranslationHistoryIdState.value = null
        sessionDiag.reset()
        // elapsedRealtime is the base both for STREAMING_READY's ready_ms and for the duration
        // that stopStreaming logs.
        streamingSessionStartMsState.longValue = SystemClock.elapsedRealtime()
        logTranslationAnalytics(scope, context, user, fromLangState, toLangState, AnalyticsActions.Translation.START_STREAMING)
    }
    networkMonitor.notifySessionActive(true)

    // The voice-call route carries the spoken translation while the session runs.
    if (!translationRouteLeaseHeldState.value) {
        // The mode and speaker state are saved only when the lease is first taken, so a restart
        // does not overwrite them. releaseTranslationAudioRoute later writes exactly these two
        // values back.
        previousAudioModeState.value = audioManager.mode
        previousSpeakerphoneOnState.value = audioManager.isSpeakerphoneOn
        SystemAudioRouteSteward.acquire(SystemAudioRouteSteward.Reason.Translation)
        translationRouteLeaseHeldState.value = true
    }
    // A release that was still waiting for speech to end is called off, because the new session
    // keeps the route.
    pendingReleaseTranslationRouteState.value = false
    // -1 means no volume is saved. It is saved once per session here, and stopStreaming restores
    // it and sets -1 again.
    if (originalNotificationVolumeState.intValue < 0) {
        originalNotificationVolumeState.intValue = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
    }
    // Spoken translations are accepted from here on. stopStreaming and the route release set the
    // flag back to false.
    ttsController.startSession()
    acceptTranslationTtsState.value = true

    // The microphone foreground lease is taken in the background; the stop path releases it.
    if (translationMicGuardLeaseRef.get() == null && micGuardAcquireJobState.value?.isActive != true) {
        micGuardAcquireJobState.value = scope.launch {
            val lease = runCatching {
                // The handoff token is taken with getAndSet(null), so any token is used by one
                // acquisition only.
                context.acquireTranslationMicGuardLease(pendingMicGuardHandoffToken.getAndSet(null))
            }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return@launch
            // The lease may arrive after the user stopped. It is then given back at once instead
            // of being stored; otherwise it replaces any lease held before, and that older one is
            // released.
            if (isStreamingState.value || isConnectingState.value) {
                translationMicGuardLeaseRef.getAndSet(lease)?.release(context, "replaced")
            } else {
                lease.release(context, "stopped_before_lease")
            }
        }
    }

    // The labels and the single startElapsed go both to the foreground service and to the overlay
    // ticker, so both show the same names and the same clock.
    val fromLabel = translationLangLabel(context, fromLangState.value)
    val toLabel = translationLangLabel(context, toLangState.value)
    val startElapsed = SystemClock.elapsedRealtime()
    // A service that fails to start is only logged; the session goes on without it.
    runCatching { TranslationSessionService.start(context, fromLabel, toLabel, startElapsed) }
        .onFailure { Timber.tag(STREAM_TAG).w(it, "translation service start failed") }
    TranslationOverlayTicker.start(context, fromLabel, toLabel, startElapsed)
    // The notification's End button stops this session like the screen's button does.
    TranslationNotificationStopBridge.setOnStopRequested {
        stopStreaming(
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration,
            activeWsRef, resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef,
            networkMonitor, audioQueueManager, autoTtsPlayer, ttsController, isStreamingState,
            isConnectingState, isConnectedState, captureJobState, heartbeatJobState,
            pendingMicGuardHandoffToken, translationMicGuardLeaseRef, context, micGuardAcquireJobState,
            streamingSessionStartMsState, user, fromLangState, toLangState, streamingReadyLoggedGenState,
            scoWarmupJobState, localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aecState,
            nsState, audioRecordState, wsState, ephemeralTimeoutJobState, isDuckingState, translateJobState,
            acceptTranslationTtsState, pendingReleaseTranslationRouteState, translationRouteLeaseHeldState,
            previousAudioModeState, previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState,
            currentTranslationHistoryIdState, "notification_stop", "notification",
        )
    }

    // A connection that never opens is given up with the timeout dialog.
    scope.launch {
        // The timer checks three things together. Example: a start takes gen 7 at t = 0 and READY
        // arrives at 3 s, so at 15 s isConnected is true and nothing happens. After a stop or a
        // new start the generation differs and nothing happens either.
        delay(CONNECT_TIMEOUT_MS)
        if (connectGen == streamingConnectGeneration.get() && isConnectingState.value && !isConnectedState.value) {
            Timber.tag(DIAG_TAG).w("[connect_timeout] gen=$connectGen")
            showTimeoutDialogState.value = true
            // This stop runs with the generation of this attempt still current, and its increment
            // makes every other callback of the attempt stale.
            stopStreaming(
                sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration,
                activeWsRef, resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef,
                networkMonitor, audioQueueManager, autoTtsPlayer, ttsController, isStreamingState,
                isConnectingState, isConnectedState, captureJobState, heartbeatJobState,
                pendingMicGuardHandoffToken, translationMicGuardLeaseRef, context, micGuardAcquireJobState,
                streamingSessionStartMsState, user, fromLangState, toLangState, streamingReadyLoggedGenState,
                scoWarmupJobState, localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aecState,
                nsState, audioRecordState, wsState, ephemeralTimeoutJobState, isDuckingState, translateJobState,
                acceptTranslationTtsState, pendingReleaseTranslationRouteState, translationRouteLeaseHeldState,
                previousAudioModeState, previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState,
                currentTranslationHistoryIdState, "connect_timeout", "startStreaming",
            )
        }
    }

    // Without a user the uid is "0", and a missing token becomes an empty string; both go into the
    // connection as they are.
    val uidStr = (user?.id ?: 0L).toString()
    val token = TokenManager.getToken().orEmpty()
    val wsBase = ApiConfig.WS_URL
    // The recognition, source and target languages of the single stream are derived once from the
    // two selectors. A later change of the selectors does not alter the running session.
    val langs = buildSingleTranslateSendLanguages(fromLangState.value, toLangState.value)
    Timber.tag(STREAM_TAG).i(
        "startStreaming gen=$connectGen bus=$busKey source=${langs.sourceLang} target=${langs.targetLang} " +
            "glasses=${glassesConnectedState.value} banner=${networkBannerState.value} " +
            "voices=${ttsVoicePackState.value != null} tts=${textToSpeechState.value != null}"
    )

    // The resumable session is used unless its feature is off or forceLegacyUplink is set. The
    // plain socket path below handles everything else.
    if (RealtimeTranslationFeatures.resumableSessionEnabled() && !forceLegacyUplink.get()) {
        // The holder is filled only after the client is built (holder.set below). This lets the
        // connect lambda and the FAILED branch reach a client that does not exist yet when they
        // are created.
        val holder = AtomicReference<ResumableTranslationClient?>(null)
        // One handler is built for the whole session and receives each raw event text from the
        // resumable client, with the same screen state as the plain-socket path.
        val onTranscript = StreamingClientLambda(
            sessionDiag, audioUplinkRef, currentTranslationHistoryIdState, mainHandler, fromLangState,
            toLangState, audioQueueManager, segmentTracker, committedLines, lastTranslatedEphemeralLength,
            legacySpeechSequence, isDuckingState, translationInputDeviceRef, networkMonitor, speechRateRef,
            context, ttsVoicePackState, committedSourceState, translatedTextState, ephemeralSourceState,
            lastProcessedSourceLengthState, ephemeralTimeoutJobState, ttsController, isPlaybackMutedState,
            acceptTranslationTtsState, scope, enableEphemeralTimeoutState, ephemeralTimeout, translatedTexts,
            translateJobState, user, isStreamingState, isConnectedState, captureJobState, heartbeatJobState,
            streamingSessionStartMsState, resumableWasReconnecting, intentionalWsClose,
            streamingConnectGeneration, activeWsRef, resumableClientRef, pendingFinishingClientRef,
            autoTtsPlayer, isConnectingState, pendingMicGuardHandoffToken, translationMicGuardLeaseRef,
            micGuardAcquireJobState, streamingReadyLoggedGenState, scoWarmupJobState, localMicWavFileRef,
            localMicWavRafRef, localMicWavDataSizeRef, aecState, nsState, audioRecordState, wsState,
            pendingReleaseTranslationRouteState, translationRouteLeaseHeldState, previousAudioModeState,
            previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState, showTimeoutDialogState,
        )
        // Every failure stop of the resumable path is tagged with source "resumable"; only the
        // reason differs between session_failed and start_failed.
        val stopForFailure: (String) -> Unit = { reason ->
            stopStreaming(
                sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration,
                activeWsRef, resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef,
                networkMonitor, audioQueueManager, autoTtsPlayer, ttsController, isStreamingState,
                isConnectingState, isConnectedState, captureJobState, heartbeatJobState,
                pendingMicGuardHandoffToken, translationMicGuardLeaseRef, context, micGuardAcquireJobState,
                streamingSessionStartMsState, user, fromLangState, toLangState, streamingReadyLoggedGenState,
                scoWarmupJobState, localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aecState,
                nsState, audioRecordState, wsState, ephemeralTimeoutJobState, isDuckingState, translateJobState,
                acceptTranslationTtsState, pendingReleaseTranslationRouteState, translationRouteLeaseHeldState,
                previousAudioModeState, previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState,
                currentTranslationHistoryIdState, reason, "resumable",
            )
        }
        val client = ResumableTranslationClient(
            scope,
            ResumableTranslationClient.Options(
                connect = startStreamingClient(
                    token, translationSocketClient, holder, wsBase, uidStr, activeWsRef, audioQueueManager,
                    networkMonitor, connectGen, wsState, isConnectingState, isStreamingState, isConnectedState,
                    audioManager, context, mainHandler,
                ),
                streams = listOf(
                    ResumableTranslationClient.StreamConfig(
                        streamIndex = 1,
                        lang = langs.recognitionLang,
                        sourceLang = langs.sourceLang,
                        targetLang = langs.targetLang,
                    )
                ),
                businessAction = AudioUplinkMessages.ACTION_SINGLE,
                onEvent = { raw -> onTranscript(raw) },
                onState = { st ->
                    mainHandler.runOnMain {
                        // A state change from an older connection is dropped, so a late READY
                        // cannot mark a stopped or replaced session as streaming.
                        if (connectGen != streamingConnectGeneration.get()) return@runOnMain
                        when (st) {
                            // READY is reached both on the first connect and after a reconnect.
                            // getAndSet(false) makes RECONNECT_OK log once per reconnect and then
                            // clears the flag.
                            ResumableTranslationClient.State.READY -> {
                                isConnectingState.value = false
                                isConnectedState.value = true
                                isStreamingState.value = true
                                if (resumableWasReconnecting.getAndSet(false)) {
                                    logTranslationAnalytics(scope, context, user, fromLangState, toLangState, AnalyticsActions.Translation.RECONNECT_OK)
                                }
                            }
                            // During a reconnect or replay only the connected flag drops;
                            // streaming stays true, so the screen keeps the session and capture
                            // keeps feeding the client.
                            ResumableTranslationClient.State.RECONNECTING,
                            ResumableTranslationClient.State.REPLAYING -> {
                                isConnectedState.value = false
                                resumableWasReconnecting.set(true)
                            }
                            // A failure caused by our own stop is ignored. Otherwise the holder's
                            // client supplies its last reason and error code, which classify turns
                            // into the kind used for analytics and the background notice.
                            ResumableTranslationClient.State.FAILED -> {
                                if (intentionalWsClose.get()) return@runOnMain
                                val failed = holder.get()
                                val kind = TranslationSessionFailureKind.classify(failed?.lastFailureReason, failed?.lastErrorCode)
                                logTranslationAnalytics(
                                    scope, context, user, fromLangState, toLangState,
                                    AnalyticsActions.Translation.RECONNECT_FAIL, success = 0,
                                    metadata = mapOf("kind" to kind.analyticsValue),
                                )
                                TranslationSessionTerminalNotifier.notifyIfBackground(context, kind)
                                showNetworkConnectionIssueDialogState.value = true
                                stopForFailure("session_failed")
                            }
                            else -> Unit
                        }
                    }
                },
                onError = { e -> Timber.tag(STREAM_TAG).e(e, "ResumableTranslation error") },
                onHistoryId = { id ->
                    mainHandler.runOnMain { currentTranslationHistoryIdState.value = id.toLongOrNull() }
                },
                onFrameEnqueued = { size -> networkMonitor.onAudioProduced(size) },
                onSendRejected = { reason ->
                    networkMonitor.recordSendRejected(connectGen.toLong(), intentionalWsClose.get(), reason)
                },
                connectionGeneration = connectGen.toLong(),
            ),
        )
        holder.set(client)
        resumableClientRef.set(client)
        // client.start() runs off the main thread. Once it returns, the generation and the
        // intentional flag are checked again, because the user may have stopped or restarted while
        // it was connecting.
        scope.launch(Dispatchers.IO) {
            try {
                client.start()
                if (connectGen != streamingConnectGeneration.get() || intentionalWsClose.get()) {
                    client.dispose()
                    // compareAndSet clears the reference only when it still holds this client, so
                    // a newer session's client is never removed.
                    resumableClientRef.compareAndSet(client, null)
                    return@launch
                }
                mainHandler.runOnMain {
                    // Capture is started with wsClient null, so it sends audio only through
                    // resumableClientRef and never as legacy frames.
                    activeUplinkState.value = client.uplink(1)
                    startAudioCapture(
                        scoWarmupJobState, context, translationInputDeviceRef, translationRouteLeaseHeldState,
                        scope, user, fromLangState, toLangState, streamingConnectGeneration,
                        streamingReadyLoggedGenState, streamingSessionStartMsState, aecState, nsState,
                        audioRecordState, captureJobState, sessionDiag, resumableClientRef,
                        lastCodecNetworkUpdateAt, networkMonitor, audioUplinkRef, intentionalWsClose,
                        isStreamingState, isConnectedState, heartbeatJobState, null,
                    )
                }
            } catch (e: Exception) {
                // java.util.concurrent.CancellationException is also kotlinx's cancellation type,
                // so a cancelled scope is passed on instead of being reported as a failed start.
                if (e is CancellationException) throw e
                Timber.tag(STREAM_TAG).e(e, "resumable session start failed")
                resumableClientRef.compareAndSet(client, null)
                mainHandler.runOnMain {
                    // A start that failed after a stop or a newer start shows no dialog and logs
                    // no analytics.
                    if (connectGen != streamingConnectGeneration.get() || intentionalWsClose.get()) return@runOnMain
                    val kind = TranslationSessionFailureKind.classify(
                        client.lastFailureReason.ifBlank { e.message }, client.lastErrorCode,
                    )
                    logTranslationAnalytics(
                        scope, context, user, fromLangState, toLangState,
                        AnalyticsActions.Translation.START_FAIL, success = 0,
                        metadata = mapOf("kind" to kind.analyticsValue, "error" to (e.message ?: "").take(200)),
                    )
                    TranslationSessionTerminalNotifier.notifyIfBackground(context, kind)
                    showNetworkConnectionIssueDialogState.value = true
                    stopForFailure("start_failed")
                }
            }
        }
        // The resumable path ends here; the plain socket below is not opened as well.
        return
    }

    // Plain socket: StreamingWebSocketListener negotiates the binary uplink (or sends the legacy
    // START frame) and starts capture and heartbeat itself.
    val listener = StreamingWebSocketListener(
        connectGen, streamingConnectGeneration, forceLegacyUplink, scope, networkMonitor, activeWsRef,
        audioQueueManager, wsState, isConnectingState, isStreamingState, isConnectedState, audioManager,
        context, mainHandler, fromLangState, toLangState, audioUplinkRef, intentionalWsClose,
        negotiateFallbackInProgress, activeUplinkState, scoWarmupJobState, translationInputDeviceRef,
        translationRouteLeaseHeldState, user, streamingReadyLoggedGenState, streamingSessionStartMsState,
        aecState, nsState, audioRecordState, captureJobState, sessionDiag, resumableClientRef,
        lastCodecNetworkUpdateAt, heartbeatJobState, currentTranslationHistoryIdState, segmentTracker,
        committedLines, lastTranslatedEphemeralLength, legacySpeechSequence, isDuckingState, speechRateRef,
        ttsVoicePackState, committedSourceState, translatedTextState, ephemeralSourceState,
        lastProcessedSourceLengthState, ephemeralTimeoutJobState, ttsController, isPlaybackMutedState,
        acceptTranslationTtsState, enableEphemeralTimeoutState, ephemeralTimeout, translatedTexts,
        translateJobState, resumableWasReconnecting, pendingFinishingClientRef, autoTtsPlayer,
        pendingMicGuardHandoffToken, translationMicGuardLeaseRef, micGuardAcquireJobState,
        localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, pendingReleaseTranslationRouteState,
        previousAudioModeState, previousSpeakerphoneOnState, originalNotificationVolumeState,
        showTimeoutDialogState, showNetworkConnectionIssueDialogState, micPermissionMissingText,
        requestPermissionLauncher, busKey, hasMicPermissionState, pendingStartAfterPermissionState,
        isRequestingMicPermissionState, glassesConnectedState, networkBannerState, textToSpeechState,
    )
    // The streaming URL carries the uid and token built above, and the request sets a fixed Origin
    // header.
    val request = Request.Builder()
        .url(buildStreamingUrl(wsBase, uidStr, token))
        .header("Origin", "https://api.v2.acme.example")
        .build()
    // newWebSocket returns at once. Opening, negotiation, capture, heartbeat and failure handling
    // all happen later in the listener's callbacks, and the 15 s timer covers a socket that never
    // opens.
    translationSocketClient.newWebSocket(request, listener)
}

/**
 * Ends the session: stops capture and heartbeat, lets the server finish what it received (the
 * resumable session's finish, or the uplink's END before the socket closes), gives back the
 * foreground service, notification and glasses mode, and releases the audio route once the speech
 * that is playing has finished. [reason] and [source] tag the stop in the logs.
 */
internal fun stopStreaming(
    sessionDiag: TranslationSessionDiag,
    resumableWasReconnecting: AtomicBoolean,
    intentionalWsClose: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    scope: CoroutineScope,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    networkMonitor: TranslationNetworkMonitor,
    audioQueueManager: AudioQueueManager,
    autoTtsPlayer: AutoTtsPlayer,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    isStreaming: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    captureJob: MutableState<Job?>,
    heartbeatJob: MutableState<Job?>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    context: Context,
    micGuardAcquireJob: MutableState<Job?>,
    streamingSessionStartMs: MutableLongState,
    user: UserPrefs.User?,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    streamingReadyLoggedGen: MutableIntState,
    scoWarmupJob: MutableState<Job?>,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    aec: MutableState<AcousticEchoCanceler?>,
    ns: MutableState<NoiseSuppressor?>,
    audioRecord: MutableState<AudioRecord?>,
    ws: MutableState<WebSocket?>,
    ephemeralTimeoutJob: MutableState<Job?>,
    isDucking: MutableState<Boolean>,
    translateJob: MutableState<Job?>,
    acceptTranslationTts: MutableState<Boolean>,
    pendingReleaseTranslationRoute: MutableState<Boolean>,
    translationRouteLeaseHeld: MutableState<Boolean>,
    previousAudioMode: MutableState<Int>,
    previousSpeakerphoneOn: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolume: MutableIntState,
    currentTranslationHistoryId: MutableState<Long?>,
    reason: String,
    source: String,
    currentFromCode: String? = null,
    sessionStartLang: String? = null,
) {
    // wasActive is read before the flags are cleared. It gates the glasses notice and the
    // STOP_STREAMING analytics, so a second stop of an ended session logs nothing.
    val wasActive = isStreaming.value || isConnecting.value
    // The optional code overrides are logged in place of the selectors when a caller passes them.
    // The snapshot records whether capture and heartbeat were still running at the stop.
    Timber.tag(DIAG_TAG).i(
        "[stop] reason=$reason source=$source fromCode=${currentFromCode ?: fromLang.value} " +
            "toCode=${sessionStartLang ?: toLang.value} " +
            "historyId=${currentTranslationHistoryId.value} ${sessionDiag.snapshot(
                isStreaming.value,
                isConnected.value,
                captureJob.value?.isActive == true,
                heartbeatJob.value?.isActive == true,
            )}"
    )
    // Set before anything closes, so the socket callbacks of this session read the close as
    // intended; the new generation makes them stale as well.
    intentionalWsClose.set(true)
    // Incrementing here ends the capture loop and the heartbeat loop at their next turn, and turns
    // the connect timer and the resumable state callbacks into no-ops.
    streamingConnectGeneration.incrementAndGet()
    // Cleared so that the next session's first READY is not logged as a successful reconnect.
    resumableWasReconnecting.set(false)

    // Capture is stopped before the connections are taken, so no further frames are pushed into a
    // client that is being finished.
    stopAudioCapture(localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, captureJob, aec, ns, audioRecord)
    stopHeartbeat(heartbeatJob)
    // The pending partial-text commit, the fallback translation and the SCO warm-up are cancelled
    // and forgotten, so none of them writes state after the stop.
    ephemeralTimeoutJob.value?.cancel()
    ephemeralTimeoutJob.value = null
    translateJob.value?.cancel()
    translateJob.value = null
    scoWarmupJob.value?.cancel()
    scoWarmupJob.value = null

    // The server gets to finish what it already received; the finish runs on the app scope so it
    // completes even when the screen's scope goes away with the screen.
    val resumable = resumableClientRef.getAndSet(null)
    val uplink = audioUplinkRef.getAndSet(null)
    val socket = activeWsRef.getAndSet(null)
    ws.value = null
    // TRANSLATION_FINISH_ON_APP_SCOPE picks the application scope for the finish work; otherwise
    // the screen's scope is used.
    val finishScope = if (TRANSLATION_FINISH_ON_APP_SCOPE) RennorioApplication.appScope else scope
    // A resumable client wins over a plain socket, and a plain socket wins over a lone uplink,
    // which is only disposed.
    when {
        resumable != null -> {
            // While the finish runs the client stays reachable through pendingFinishingClientRef.
            // The compareAndSet afterwards clears it only if no newer client took its place.
            pendingFinishingClientRef.set(resumable)
            // NonCancellable keeps the finish running even when the launching scope is cancelled
            // meanwhile.
            finishScope.launch(NonCancellable + Dispatchers.IO) {
                // dropUnsent = false asks the client to deliver queued audio. A failed finish
                // disposes the client, so it is released either way.
                runCatching { StopStreamingFinishLambda(resumable, dropUnsent = false)(this) }
                    .onFailure {
                        Timber.tag(STREAM_TAG).w(it, "resumable finish failed")
                        resumable.dispose()
                    }
                pendingFinishingClientRef.compareAndSet(resumable, null)
            }
        }
        socket != null -> {
            finishScope.launch(NonCancellable + Dispatchers.IO) {
                // With a negotiated uplink the finish gets at most 3 s and the uplink is disposed
                // after it. Without one the legacy END frame is sent instead. The socket is closed
                // in both cases.
                if (uplink != null) {
                    runCatching { withTimeout(3_000) { finishUplinkStream(uplink, false) } }
                        .onFailure { Timber.tag(STREAM_TAG).w(it, "uplink finish on stop") }
                    uplink.dispose()
                } else {
                    runCatching { socket.send(RealtimeTranslationWsProtocol.encodeEndFrame()) }
                }
                // 1000 is the normal close code. Any exception from send or close is swallowed by
                // runCatching.
                runCatching { socket.close(1000, reason) }
            }
        }
        else -> uplink?.dispose()
    }

    // The flags drop only after the connection objects are taken, so no callback sees an idle
    // session that still owns a socket.
    isStreaming.value = false
    isConnecting.value = false
    isConnected.value = false
    networkMonitor.notifySessionActive(false)

    // The acquire job is cancelled, and a lease already held is released with the stop reason. A
    // lease that still arrives sees the idle flags and gives itself back.
    micGuardAcquireJob.value?.cancel()
    micGuardAcquireJob.value = null
    translationMicGuardLeaseRef.getAndSet(null)?.release(context, reason)
    pendingMicGuardHandoffToken.set(null)
    // From now on the notification's End button no longer reaches this session.
    TranslationNotificationStopBridge.setOnStopRequested(null)
    runCatching { TranslationSessionService.stop(context) }
    TranslationOverlayTicker.stop(context)
    // Glasses translate mode is turned off only for a stop that ended a live or connecting
    // session.
    if (wasActive) notifyGlassesTranslateMode(context, false)
    audioQueueManager.setAbortOnBluetoothLost(false)

    // The segment being spoken may finish; nothing new is accepted, and the route is released
    // once the speech is idle.
    acceptTranslationTts.value = false
    ttsController.stop(false)
    isDucking.value = false
    // A release runs only when the route is held or already waiting. releaseTranslationAudioRoute
    // then defers it while speech plays, except for the dispose and bluetooth_lost reasons.
    if (translationRouteLeaseHeld.value || pendingReleaseTranslationRoute.value) {
        releaseTranslationAudioRoute(
            audioQueueManager, autoTtsPlayer, ttsController, translationRouteLeaseHeld,
            pendingReleaseTranslationRoute, acceptTranslationTts, isStreaming, isConnecting, scope, context,
            previousAudioMode, previousSpeakerphoneOn, reason,
        )
    }
    // The saved notification volume is written back, and -1 lets the next start save a fresh
    // value.
    if (originalNotificationVolume.intValue >= 0) {
        runCatching {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalNotificationVolume.intValue, 0)
        }
        originalNotificationVolume.intValue = -1
    }

    // The duration is null when no start time was set, and is then logged as 0. Example: a start
    // at 10 000 ms and a stop at 70 000 ms give duration_ms 60000.
    if (wasActive) {
        val startMs = streamingSessionStartMs.longValue
        val durMs = if (startMs > 0L) SystemClock.elapsedRealtime() - startMs else null
        logTranslationAnalytics(
            scope, context, user, fromLang, toLang, AnalyticsActions.Translation.STOP_STREAMING,
            metadata = mapOf("reason" to reason, "source" to source, "duration_ms" to (durMs ?: 0L).toString()),
        )
        // The resumable client's session id goes into the align log, and is null for a
        // plain-socket session. The network quality is the banner state at the time of the stop.
        TranslationAlignLog.sessionEnd(
            "solo",
            reason,
            source,
            durMs = durMs,
            translationSessionId = resumable?.translationSessionIdOrNull(),
            netQuality = networkMonitor.bannerState.value.name,
        )
    }
    // These are reset so that the next session's start time and its STREAMING_READY event begin
    // afresh.
    streamingSessionStartMs.longValue = 0L
    streamingReadyLoggedGen.intValue = 0
}

/**
 * Gives the audio mode and speakerphone back and returns the route lease. While speech is still
 * playing the release waits ([pendingReleaseTranslationRoute]) until the TTS reports idle; a
 * session that started again meanwhile keeps the route.
 */
internal fun releaseTranslationAudioRoute(
    audioQueueManager: AudioQueueManager,
    autoTtsPlayer: AutoTtsPlayer,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    translationRouteLeaseHeld: MutableState<Boolean>,
    pendingReleaseTranslationRoute: MutableState<Boolean>,
    acceptTranslationTts: MutableState<Boolean>,
    isStreaming: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    previousAudioMode: MutableState<Int>,
    previousSpeakerphoneOn: MutableState<Boolean>,
    reason: String,
) {
    // A session that started again keeps the route. The pending flag is cleared so that no later
    // idle check releases the route under the new session.
    if (isStreaming.value || isConnecting.value) {
        pendingReleaseTranslationRoute.value = false
        return
    }
    // Speech counts as playing when the controller plays or when the queue manager still has
    // playback active or pending.
    val playing = ttsController.isPlaying || audioQueueManager.hasActiveOrPendingPlayback()
    // Only dispose and bluetooth_lost release at once; any other reason waits while speech is
    // playing and leaves the pending flag set.
    if (playing && reason != "dispose" && reason != "bluetooth_lost") {
        pendingReleaseTranslationRoute.value = true
        Timber.tag(DIAG_TAG).i("[route_release] deferred until speech is idle reason=$reason")
        return
    }
    // For those two reasons the auto player is stopped and cleared, because speech would otherwise
    // continue on a route that is being given back.
    if (reason == "dispose" || reason == "bluetooth_lost") autoTtsPlayer.stopAndClear()
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The mode and speaker state saved at acquisition are written back. Failures are ignored so
    // that the lease and the flags below are still reset.
    runCatching {
        am.mode = previousAudioMode.value
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = previousSpeakerphoneOn.value
    }
    // The steward is released only when this screen holds the lease, which keeps it paired with
    // the one acquire in startStreaming.
    if (translationRouteLeaseHeld.value) {
        SystemAudioRouteSteward.release(SystemAudioRouteSteward.Reason.Translation)
    }
    // After a release nothing is held or pending and no new speech is accepted, even if the
    // release was reached through a deferred path.
    translationRouteLeaseHeld.value = false
    pendingReleaseTranslationRoute.value = false
    acceptTranslationTts.value = false
    Timber.tag(DIAG_TAG).i("[route_release] reason=$reason scopeActive=${scope.isActive}")
}

/**
 * Records 16 kHz mono PCM and hands it to the session: the resumable client's stream 1, the
 * negotiated uplink, or legacy AUDIO frames on [wsClient]. A Bluetooth microphone (the glasses)
 * is used through SCO when one is present.
 */
@SuppressLint("MissingPermission")
internal fun startAudioCapture(
    scoWarmupJobState: MutableState<Job?>,
    context: Context,
    translationInputDeviceRef: AtomicReference<String?>,
    translationRouteLeaseHeldState: MutableState<Boolean>,
    scope: CoroutineScope,
    user: UserPrefs.User?,
    fromLangState: MutableState<String>,
    toLangState: MutableState<String>,
    streamingConnectGeneration: AtomicInteger,
    streamingReadyLoggedGenState: MutableIntState,
    streamingSessionStartMsState: MutableLongState,
    aecState: MutableState<AcousticEchoCanceler?>,
    nsState: MutableState<NoiseSuppressor?>,
    audioRecordState: MutableState<AudioRecord?>,
    captureJobState: MutableState<Job?>,
    sessionDiag: TranslationSessionDiag,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    lastCodecNetworkUpdateAt: AtomicLong,
    networkMonitor: TranslationNetworkMonitor,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    intentionalWsClose: AtomicBoolean,
    isStreamingState: MutableState<Boolean>,
    isConnectedState: MutableState<Boolean>,
    heartbeatJobState: MutableState<Job?>,
    wsClient: WebSocket?,
) {
    // Only one capture runs at a time; a second call while the job is active does nothing.
    if (captureJobState.value?.isActive == true) return
    // The generation at the time capture starts; the read loop ends as soon as a stop or a new
    // start changes it.
    val gen = streamingConnectGeneration.get()
    val appContext = context.applicationContext
    // The glasses' microphone is reached through SCO; the warm-up runs apart from the capture.
    val useBluetoothMic = hasBluetoothMicInput(appContext)
    // The SCO warm-up starts only when a Bluetooth SCO input exists and no warm-up is running. Its
    // errors are swallowed, and the capture then falls back to the built-in microphone.
    if (useBluetoothMic && scoWarmupJobState.value?.isActive != true) {
        scoWarmupJobState.value = scope.launch(Dispatchers.IO) {
            runCatching { BluetoothScoController.startAndAwaitReady(appContext) }
        }
    }
    captureJobState.value = scope.launch(Dispatchers.IO) {
        // join waits for the warm-up to end and returns at once when there is none, so the route
        // is settled before the source is chosen.
        scoWarmupJobState.value?.join()
        // SCO counts as ready when the controller reports warm or the AudioManager reports SCO on;
        // an exception counts as not ready.
        val scoReady = useBluetoothMic && runCatching { BluetoothScoController.isWarm() || audioManagerScoOn(appContext) }.getOrDefault(false)
        // The device label is used in the STREAMING_READY analytics and in the failure logs.
        translationInputDeviceRef.set(if (scoReady) "bluetooth_sco" else "builtin_mic")
        // The buffer is twice the minimum but at least 4096 bytes. Example: a minimum of 1280
        // gives 2560, which is raised to 4096. A negative error code from getMinBufferSize also
        // ends up as 4096.
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = try {
            // VOICE_COMMUNICATION is the source used over SCO; MIC is used otherwise.
            AudioRecord(
                if (scoReady) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                (minBuf * 2).coerceAtLeast(4096),
            ).also { r ->
                try {
                    // A recorder that fails to start is released before the error is rethrown. The
                    // outer catch then only logs, and the job ends without capture or any state
                    // change.
                    r.startRecording()
                } catch (t: Throwable) {
                    runCatching { r.release() }
                    throw t
                }
            }
        } catch (t: Throwable) {
            Timber.tag(STREAM_TAG).e(t, "AudioRecord start failed")
            return@launch
        }
        try {
            // The recorder and its effects are stored on the main thread, where the screen's state
            // holders are written.
            withContext(Dispatchers.Main) {
                audioRecordState.value = recorder
                if (AcousticEchoCanceler.isAvailable()) {
                    // Both effects attach to the recorder's audio session. A device without them,
                    // or a create that fails or returns null, leaves the state null.
                    aecState.value = runCatching { AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { enabled = true } }.getOrNull()
                }
                if (NoiseSuppressor.isAvailable()) {
                    nsState.value = runCatching { NoiseSuppressor.create(recorder.audioSessionId)?.apply { enabled = true } }.getOrNull()
                }
                // STREAMING_READY is logged once per generation. Example: a session started at 5
                // 000 ms and ready at 6 200 ms logs ready_ms 1200.
                if (streamingReadyLoggedGenState.intValue != gen) {
                    streamingReadyLoggedGenState.intValue = gen
                    val startMs = streamingSessionStartMsState.longValue
                    logTranslationAnalytics(
                        scope, context, user, fromLangState, toLangState, AnalyticsActions.Translation.STREAMING_READY,
                        metadata = mapOf(
                            "input" to (translationInputDeviceRef.get() ?: ""),
                            "ready_ms" to (if (startMs > 0) SystemClock.elapsedRealtime() - startMs else 0L).toString(),
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // If the scope is cancelled during the main-thread switch, the recorder is stopped and
            // released here, because the read loop and its cleanup are never reached.
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            throw e
        }
        // One 320-sample buffer is reused. Each frame handed on is a copy of its filled part, so
        // later reads do not change frames that were already pushed.
        val buffer = ShortArray(CAPTURE_FRAME_SAMPLES)
        try {
            // The loop ends on cancellation, on a new generation or on an intended close. A read
            // in progress finishes first.
            while (isActive && gen == streamingConnectGeneration.get() && !intentionalWsClose.get()) {
                val read = recorder.read(buffer, 0, buffer.size)
                sessionDiag.lastReadResult = read
                // Error codes (negative) and empty reads only count toward the zero-read streak
                // and its maximum. The 5 ms pause keeps a failing recorder from spinning the
                // thread.
                if (read <= 0) {
                    sessionDiag.zeroReadStreak++
                    if (sessionDiag.zeroReadStreak > sessionDiag.maxZeroReadStreak) {
                        sessionDiag.maxZeroReadStreak = sessionDiag.zeroReadStreak
                    }
                    delay(5)
                    continue
                }
                sessionDiag.zeroReadStreak = 0
                val samples = buffer.copyOf(read)
                val resumable = resumableClientRef.get()
                val uplink = audioUplinkRef.get()
                val now = SystemClock.elapsedRealtime()
                // Network hints are sent at most every 500 ms. Example: last update at 1 000 and
                // now 1 480 gives no hint; now 1 500 sends one and stores 1 500.
                val updateNetwork = now - lastCodecNetworkUpdateAt.get() >= CODEC_NETWORK_UPDATE_INTERVAL_MS
                if (updateNetwork) lastCodecNetworkUpdateAt.set(now)
                // The frame goes to the first target present: resumable client, then negotiated
                // uplink, then the legacy socket. With none of them the frame is dropped.
                when {
                    resumable != null -> {
                        // Stream index 1 is the single stream configured in startStreaming.
                        resumable.pushPcm(samples, 1)
                        if (updateNetwork) {
                            resumable.updateNetwork(
                                networkMonitor.estimatedQueuedAudioMs(),
                                effectiveUploadKbps = networkMonitor.estimatedEffectiveUploadKbps(),
                            )
                        }
                        sessionDiag.markAudioSent()
                    }
                    uplink != null -> {
                        uplink.pushPcm(samples)
                        if (updateNetwork) {
                            uplink.updateNetwork(
                                networkMonitor.estimatedQueuedAudioMs(),
                                effectiveUploadKbps = networkMonitor.estimatedEffectiveUploadKbps(),
                            )
                        }
                        sessionDiag.markAudioSent()
                    }
                    wsClient != null -> {
                        // The samples become little-endian 16-bit bytes. Example: 0x1234 gives
                        // 0x34, 0x12, and -2 gives 0xFE, 0xFF; a full 320-sample read gives 640
                        // bytes.
                        val bytes = ByteArray(read * 2)
                        for (i in 0 until read) {
                            bytes[i * 2] = (samples[i].toInt() and 0xFF).toByte()
                            bytes[i * 2 + 1] = ((samples[i].toInt() shr 8) and 0xFF).toByte()
                        }
                        val frame = RealtimeTranslationWsProtocol.encodeAudioFrame(bytes)
                        // send returns false when OkHttp will not queue the frame, for instance on
                        // a closing socket. Such frames only count as send failures and capture
                        // goes on.
                        if (wsClient.send(frame)) {
                            networkMonitor.onAudioProduced(frame.size)
                            sessionDiag.markAudioSent()
                        } else {
                            sessionDiag.audioSendFailures++
                        }
                    }
                }
            }
        } finally {
            // Logged however the loop ends, including cancellation, with the streaming, connected
            // and heartbeat state at that moment.
            Timber.tag(STREAM_TAG).d(
                "capture ended gen=$gen ${sessionDiag.snapshot(isStreamingState.value, isConnectedState.value, true, heartbeatJobState.value?.isActive == true)}"
            )
        }
    }
}

/**
 * Fallback check for the SCO warm-up, read through the deprecated isBluetoothScoOn.
 */
private fun audioManagerScoOn(context: Context): Boolean {
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Suppress("DEPRECATION")
    return am.isBluetoothScoOn
}

/**
 * True when any input device of type Bluetooth SCO is listed.
 */
private fun hasBluetoothMicInput(context: Context): Boolean {
    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return am.getDevices(AudioManager.GET_DEVICES_INPUTS).any { d ->
        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
    }
}

/**
 * Stops the recorder and its effects, and finishes the local WAV copy of the microphone when one
 * is being written (the RIFF sizes are patched before the file is closed).
 */
internal fun stopAudioCapture(
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    captureJobState: MutableState<Job?>,
    aecState: MutableState<AcousticEchoCanceler?>,
    nsState: MutableState<NoiseSuppressor?>,
    audioRecordState: MutableState<AudioRecord?>,
) {
    // Cancelling only marks the job; the read loop sees it at its next isActive check.
    captureJobState.value?.cancel()
    captureJobState.value = null
    // The effects are released before the recorder whose session they are attached to. Each
    // release is guarded so that one failure does not block the rest.
    runCatching { aecState.value?.release() }
    aecState.value = null
    runCatching { nsState.value?.release() }
    nsState.value = null
    audioRecordState.value?.let { recorder ->
        runCatching { recorder.stop() }
        runCatching { recorder.release() }
    }
    audioRecordState.value = null
    // The WAV header is patched in place: the RIFF size at offset 4 is 36 plus the data size, and
    // the data size sits at offset 40. reverseBytes turns RandomAccessFile's big-endian ints into
    // WAV's little-endian form. Example: 32 000 data bytes (1 s here) write 32 036 and 32 000.
    val raf = localMicWavRafRef[0]
    if (raf != null) {
        runCatching {
            val dataSize = localMicWavDataSizeRef[0]
            raf.seek(4)
            raf.writeInt(Integer.reverseBytes((36 + dataSize).toInt()))
            raf.seek(40)
            raf.writeInt(Integer.reverseBytes(dataSize.toInt()))
            raf.close()
        }
        // The log comes after the patch, whether or not the patch succeeded.
        Timber.tag(STREAM_TAG).d("local mic wav finished ${localMicWavFileRef[0]?.name} bytes=${localMicWavDataSizeRef[0]}")
    }
    // The references are reset even when no file was open, so the next recording starts with a
    // zero data size.
    localMicWavRafRef[0] = null
    localMicWavFileRef[0] = null
    localMicWavDataSizeRef[0] = 0L
}

/** Keeps a plain socket alive: a JSON heartbeat with the binary uplink, a HEARTBEAT frame otherwise. */
internal fun startHeartbeat(
    scope: CoroutineScope,
    heartbeatJobState: MutableState<Job?>,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    sessionDiag: TranslationSessionDiag,
    networkMonitor: TranslationNetworkMonitor,
    streamingConnectGeneration: AtomicInteger,
    intentionalWsClose: AtomicBoolean,
    isStreamingState: MutableState<Boolean>,
    isConnectedState: MutableState<Boolean>,
    captureJobState: MutableState<Job?>,
    wsClientRef: WebSocket,
) {
    // A heartbeat that is still running is cancelled first, so there is at most one per screen.
    heartbeatJobState.value?.cancel()
    val gen = streamingConnectGeneration.get()
    heartbeatJobState.value = scope.launch(Dispatchers.IO) {
        // Like capture, the loop ends when the generation changes or the close was intended.
        while (isActive && gen == streamingConnectGeneration.get() && !intentionalWsClose.get()) {
            delay(HEARTBEAT_INTERVAL_MS)
            if (!isConnectedState.value) continue
            // With a negotiated uplink the heartbeat is a JSON message whose id carries the
            // wall-clock milliseconds; otherwise it is the legacy binary frame.
            val sent = if (audioUplinkRef.get() != null) {
                wsClientRef.send(AudioUplinkMessages.buildHeartbeat("heartbeat-${System.currentTimeMillis()}"))
            } else {
                wsClientRef.send(RealtimeTranslationWsProtocol.encodeHeartbeatFrame())
            }
            // A rejected send is recorded for the network monitor and logged with a snapshot, but
            // the loop goes on.
            if (sent) {
                sessionDiag.markHeartbeatSent()
            } else {
                networkMonitor.recordSendRejected(networkMonitor.connectionGeneration(), intentionalWsClose.get(), "heartbeat")
                Timber.tag(DIAG_TAG).w(
                    "[heartbeat] rejected ${sessionDiag.snapshot(isStreamingState.value, isConnectedState.value, captureJobState.value?.isActive == true, true)}"
                )
            }
        }
    }
}

/**
 * Safe to call when no heartbeat runs; the job is cancelled and forgotten.
 */
internal fun stopHeartbeat(heartbeatJobState: MutableState<Job?>) {
    heartbeatJobState.value?.cancel()
    heartbeatJobState.value = null
}

/** Applies one JSON frame of the socket (see [parseTranslationWsEvent]) on the main thread. */
internal fun handleTranscriptMessage(
    sessionDiag: TranslationSessionDiag,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    currentTranslationHistoryIdState: MutableState<Long?>,
    mainHandler: Handler,
    fromLangState: MutableState<String>,
    toLangState: MutableState<String>,
    audioQueueManager: AudioQueueManager,
    segmentTracker: RealtimeTranslationSegmentTracker,
    committedLines: MutableSet<String>,
    lastTranslatedEphemeralLength: Ref.IntRef,
    legacySpeechSequence: AtomicInteger,
    isDuckingState: MutableState<Boolean>,
    translationInputDeviceRef: AtomicReference<String?>,
    networkMonitor: TranslationNetworkMonitor,
    speechRateRef: AtomicReference<Double>,
    context: Context,
    ttsVoicePackState: State<TtsVoicesPackData?>,
    committedSourceState: MutableState<String>,
    translatedTextState: MutableState<String>,
    ephemeralSourceState: MutableState<String>,
    lastProcessedSourceLengthState: MutableState<Int>,
    ephemeralTimeoutJobState: MutableState<Job?>,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    isPlaybackMutedState: MutableState<Boolean>,
    acceptTranslationTtsState: MutableState<Boolean>,
    scope: CoroutineScope,
    enableEphemeralTimeoutState: MutableState<Boolean>,
    ephemeralTimeout: Long,
    translatedTexts: MutableSet<String>,
    translateJobState: MutableState<Job?>,
    user: UserPrefs.User?,
    isStreamingState: MutableState<Boolean>,
    isConnectedState: MutableState<Boolean>,
    captureJobState: MutableState<Job?>,
    heartbeatJobState: MutableState<Job?>,
    streamingSessionStartMsState: MutableLongState,
    resumableWasReconnecting: AtomicBoolean,
    intentionalWsClose: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    autoTtsPlayer: AutoTtsPlayer,
    isConnectingState: MutableState<Boolean>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    micGuardAcquireJobState: MutableState<Job?>,
    streamingReadyLoggedGenState: MutableIntState,
    scoWarmupJobState: MutableState<Job?>,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    aecState: MutableState<AcousticEchoCanceler?>,
    nsState: MutableState<NoiseSuppressor?>,
    audioRecordState: MutableState<AudioRecord?>,
    wsState: MutableState<WebSocket?>,
    pendingReleaseTranslationRouteState: MutableState<Boolean>,
    translationRouteLeaseHeldState: MutableState<Boolean>,
    previousAudioModeState: MutableState<Int>,
    previousSpeakerphoneOnState: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolumeState: MutableIntState,
    showTimeoutDialogState: MutableState<Boolean>,
    text: String,
) {
    // Every received frame counts as socket traffic in the diagnostics, including frames dropped
    // below.
    sessionDiag.markWsRx()
    // Audio status frames of a plain-socket uplink are the uplink's own.
    if (audioUplinkRef.get()?.onTextMessage(text) == true) return
    // Control, status and unparsable frames end here without effect.
    val event = parseTranslationWsEvent(text) ?: return
    if (event is TranslationWsEvent.Failed) {
        Timber.tag(DIAG_TAG).w("[ws_failed] ${event.error} input=${translationInputDeviceRef.get()}")
        // A failure frame that arrives after our own stop is logged only.
        if (intentionalWsClose.get()) return
        stopStreaming(
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration, activeWsRef,
            resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef, networkMonitor,
            audioQueueManager, autoTtsPlayer, ttsController, isStreamingState, isConnectingState,
            isConnectedState, captureJobState, heartbeatJobState, pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef, context, micGuardAcquireJobState, streamingSessionStartMsState, user,
            fromLangState, toLangState, streamingReadyLoggedGenState, scoWarmupJobState, localMicWavFileRef,
            localMicWavRafRef, localMicWavDataSizeRef, aecState, nsState, audioRecordState, wsState,
            ephemeralTimeoutJobState, isDuckingState, translateJobState, acceptTranslationTtsState,
            pendingReleaseTranslationRouteState, translationRouteLeaseHeldState, previousAudioModeState,
            previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState,
            currentTranslationHistoryIdState, "server_failed", "handleTranscriptMessage",
        )
        // The timeout dialog follows the server's text: it shows only when the error contains
        // "timeout" in any case. Any other failure sets it to false.
        showTimeoutDialogState.value = event.error.contains("timeout", ignoreCase = true)
        return
    }
    // Transcripts and translation updates go to the shared applier, the same one the binary
    // handler uses.
    applyTranslationWsEvent(
        event, mainHandler, toLangState, segmentTracker, committedLines, lastTranslatedEphemeralLength,
        legacySpeechSequence, speechRateRef, context, ttsVoicePackState, committedSourceState,
        translatedTextState, ephemeralSourceState, lastProcessedSourceLengthState, ephemeralTimeoutJobState,
        ttsController, isPlaybackMutedState, acceptTranslationTtsState, scope, enableEphemeralTimeoutState,
        ephemeralTimeout, translatedTexts, translateJobState, fromLangState, user,
    )
}

/** Applies one binary frame of the legacy protocol (see [RealtimeTranslationWsProtocol]). */
internal fun handleBinaryWsMessage(
    sessionDiag: TranslationSessionDiag,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    currentTranslationHistoryIdState: MutableState<Long?>,
    mainHandler: Handler,
    fromLangState: MutableState<String>,
    toLangState: MutableState<String>,
    audioQueueManager: AudioQueueManager,
    segmentTracker: RealtimeTranslationSegmentTracker,
    committedLines: MutableSet<String>,
    lastTranslatedEphemeralLength: Ref.IntRef,
    legacySpeechSequence: AtomicInteger,
    isDuckingState: MutableState<Boolean>,
    translationInputDeviceRef: AtomicReference<String?>,
    networkMonitor: TranslationNetworkMonitor,
    speechRateRef: AtomicReference<Double>,
    context: Context,
    ttsVoicePackState: State<TtsVoicesPackData?>,
    committedSourceState: MutableState<String>,
    translatedTextState: MutableState<String>,
    ephemeralSourceState: MutableState<String>,
    lastProcessedSourceLengthState: MutableState<Int>,
    ephemeralTimeoutJobState: MutableState<Job?>,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    isPlaybackMutedState: MutableState<Boolean>,
    acceptTranslationTtsState: MutableState<Boolean>,
    scope: CoroutineScope,
    enableEphemeralTimeoutState: MutableState<Boolean>,
    ephemeralTimeout: Long,
    translatedTexts: MutableSet<String>,
    translateJobState: MutableState<Job?>,
    user: UserPrefs.User?,
    isStreamingState: MutableState<Boolean>,
    isConnectedState: MutableState<Boolean>,
    captureJobState: MutableState<Job?>,
    heartbeatJobState: MutableState<Job?>,
    streamingSessionStartMsState: MutableLongState,
    resumableWasReconnecting: AtomicBoolean,
    intentionalWsClose: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    autoTtsPlayer: AutoTtsPlayer,
    isConnectingState: MutableState<Boolean>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    micGuardAcquireJobState: MutableState<Job?>,
    streamingReadyLoggedGenState: MutableIntState,
    scoWarmupJobState: MutableState<Job?>,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    aecState: MutableState<AcousticEchoCanceler?>,
    nsState: MutableState<NoiseSuppressor?>,
    audioRecordState: MutableState<AudioRecord?>,
    wsState: MutableState<WebSocket?>,
    pendingReleaseTranslationRouteState: MutableState<Boolean>,
    translationRouteLeaseHeldState: MutableState<Boolean>,
    previousAudioModeState: MutableState<Int>,
    previousSpeakerphoneOnState: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolumeState: MutableIntState,
    showTimeoutDialogState: MutableState<Boolean>,
    bytes: ByteString,
) {
    // Binary frames are not offered to the uplink first; they go straight to the protocol parser.
    sessionDiag.markWsRx()
    // A null means the frame is not a recognition event, and it is ignored.
    val event = parseTranslationWsEvent(bytes) ?: return
    if (event is TranslationWsEvent.Failed) {
        Timber.tag(DIAG_TAG).w("[ws_failed] ${event.error} input=${translationInputDeviceRef.get()}")
        // As in the text handler, a failure after an intended close does not stop anything.
        if (intentionalWsClose.get()) return
        stopStreaming(
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration, activeWsRef,
            resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef, networkMonitor,
            audioQueueManager, autoTtsPlayer, ttsController, isStreamingState, isConnectingState,
            isConnectedState, captureJobState, heartbeatJobState, pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef, context, micGuardAcquireJobState, streamingSessionStartMsState, user,
            fromLangState, toLangState, streamingReadyLoggedGenState, scoWarmupJobState, localMicWavFileRef,
            localMicWavRafRef, localMicWavDataSizeRef, aecState, nsState, audioRecordState, wsState,
            ephemeralTimeoutJobState, isDuckingState, translateJobState, acceptTranslationTtsState,
            pendingReleaseTranslationRouteState, translationRouteLeaseHeldState, previousAudioModeState,
            previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState,
            currentTranslationHistoryIdState, "server_failed", "handleBinaryWsMessage",
        )
        // As in the text handler, only a "timeout" in the error text opens the timeout dialog.
        showTimeoutDialogState.value = event.error.contains("timeout", ignoreCase = true)
        return
    }
    // Same applier as the JSON path, so both wire formats update the texts and the speech
    // identically.
    applyTranslationWsEvent(
        event, mainHandler, toLangState, segmentTracker, committedLines, lastTranslatedEphemeralLength,
        legacySpeechSequence, speechRateRef, context, ttsVoicePackState, committedSourceState,
        translatedTextState, ephemeralSourceState, lastProcessedSourceLengthState, ephemeralTimeoutJobState,
        ttsController, isPlaybackMutedState, acceptTranslationTtsState, scope, enableEphemeralTimeoutState,
        ephemeralTimeout, translatedTexts, translateJobState, fromLangState, user,
    )
}

/**
 * Partial text goes to the ephemeral line; a final segment is added once (segment ids of the
 * tracker), its translation is shown and spoken. A final segment without a translation is
 * translated through /api/translate/v2; translation_update events replace a segment's translation.
 */
private fun applyTranslationWsEvent(
    event: TranslationWsEvent,
    mainHandler: Handler,
    toLangState: MutableState<String>,
    segmentTracker: RealtimeTranslationSegmentTracker,
    committedLines: MutableSet<String>,
    lastTranslatedEphemeralLength: Ref.IntRef,
    legacySpeechSequence: AtomicInteger,
    speechRateRef: AtomicReference<Double>,
    context: Context,
    ttsVoicePackState: State<TtsVoicesPackData?>,
    committedSourceState: MutableState<String>,
    translatedTextState: MutableState<String>,
    ephemeralSourceState: MutableState<String>,
    lastProcessedSourceLengthState: MutableState<Int>,
    ephemeralTimeoutJobState: MutableState<Job?>,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    isPlaybackMutedState: MutableState<Boolean>,
    acceptTranslationTtsState: MutableState<Boolean>,
    scope: CoroutineScope,
    enableEphemeralTimeoutState: MutableState<Boolean>,
    ephemeralTimeout: Long,
    translatedTexts: MutableSet<String>,
    translateJobState: MutableState<Job?>,
    fromLangState: MutableState<String>,
    user: UserPrefs.User?,
) {
    // A target of "auto" or one that maps to "auto" falls back to en-US, because speech and the
    // fallback request need a concrete language. Example: "auto" becomes "en-US".
    val targetLang = canonicalTranslationLang(toLangState.value).takeIf { it != "auto" } ?: "en-US"
    // The translated line is rebuilt from the tracker instead of being appended, so an update that
    // replaces a segment's translation also replaces it on screen. The speech key and the
    // controller's session id go along with the text.
    fun speakAndShow(translated: String, key: String) {
        translatedTexts.add(translated)
        translatedTextState.value = normalizeWsTextPreserveNewlines(segmentTracker.buildTranslatedText())
        scheduleSpeech(
            ttsController, speechRateRef, isPlaybackMutedState, acceptTranslationTtsState, context,
            toLangState, ttsVoicePackState, translated, targetLang, key, ttsController.sessionId,
        )
    }
    when (event) {
        is TranslationWsEvent.Transcript -> {
            // Partial results only change the ephemeral line and never touch the tracker.
            if (!event.isFinal) {
                ephemeralSourceState.value = normalizeWsTextPreserveNewlines(event.text)
                lastTranslatedEphemeralLength.element = event.translatedText.length
                // The timer starts only when the feature is on and the partial text is not blank;
                // a newer partial cancels the older timer first.
                if (enableEphemeralTimeoutState.value && ephemeralSourceState.value.isNotBlank()) {
                    // Partial text that stays unchanged is moved into the recognised text.
                    ephemeralTimeoutJobState.value?.cancel()
                    // After the delay the timer commits only if the partial is unchanged. Example:
                    // "hello" unchanged for ephemeralTimeout becomes committed text "prev hello",
                    // and an empty committed text gives just "hello".
                    val pending = ephemeralSourceState.value
                    ephemeralTimeoutJobState.value = scope.launch {
                        delay(ephemeralTimeout)
                        if (ephemeralSourceState.value == pending) {
                            committedSourceState.value = listOf(committedSourceState.value, pending)
                                .filter { it.isNotBlank() }.joinToString(" ")
                            ephemeralSourceState.value = ""
                        }
                    }
                }
                return
            }
            // A final result cancels the pending commit, so the same words are not committed once
            // by the timer and again by the tracker.
            ephemeralTimeoutJobState.value?.cancel()
            ephemeralTimeoutJobState.value = null
            val source = normalizeWsTextPreserveNewlines(event.text)
            // A blank translation is passed as null, so the tracker receives only real
            // translations.
            val result = segmentTracker.onFinalTranscript(
                event.streamIndex, event.segmentId, source, event.translatedText.takeIf { it.isNotBlank() },
            )
            // A final the tracker already knows changes nothing: no text update and no speech.
            if (!result.isNewSegment) return
            ephemeralSourceState.value = ""
            lastTranslatedEphemeralLength.element = 0
            if (source.isNotBlank()) committedLines.add(source)
            // The committed text is rebuilt from the tracker, and its length becomes the processed
            // length.
            committedSourceState.value = normalizeWsTextPreserveNewlines(segmentTracker.buildCommittedSource())
            lastProcessedSourceLengthState.value = committedSourceState.value.length
            // Without a tracker key a sequential key is made. Example: with the sequence at 2 the
            // key is "legacy-3".
            val key = result.segmentKey ?: "legacy-${legacySpeechSequence.incrementAndGet()}"
            val segmentId = event.segmentId ?: key
            // A final that carries its translation is shown and spoken at once; a blank source
            // without one is dropped.
            if (event.translatedText.isNotBlank()) {
                speakAndShow(event.translatedText, key)
            } else if (source.isNotBlank()) {
                translateJobState.value = scope.launch {
                    val translated = runCatching {
                        withContext(Dispatchers.IO) {
                            // The fallback request uses the canonical source language, the
                            // resolved target, uid "0" without a user, and mode "single".
                            ApiProvider.service.translate(
                                TranslateReq(
                                    text = source,
                                    source = canonicalTranslationLang(fromLangState.value),
                                    target = targetLang,
                                    uid = (user?.id ?: 0L).toString(),
                                    mode = "single",
                                )
                            ).data?.translated
                        }
                    }.onFailure { Timber.tag(STREAM_TAG).w(it, "translate fallback failed") }.getOrNull()
                    // A failed or blank fallback leaves the segment without a translation.
                    if (!translated.isNullOrBlank()) {
                        // The fallback goes through the tracker like a server update, and it is
                        // spoken only when the tracker's result marks it new.
                        val update = segmentTracker.onTranslationUpdate(event.streamIndex, segmentId, translated)
                        if (update?.isNewUpdate == true) speakAndShow(translated, key)
                    }
                }
            }
        }
        is TranslationWsEvent.TranslationUpdate -> {
            // A null result, for a segment the tracker cannot place, ends the handling.
            val update = segmentTracker.onTranslationUpdate(event.streamIndex, event.segmentId, event.translatedText)
                ?: return
            if (update.isNewUpdate) speakAndShow(update.translatedText, update.segmentKey)
        }
        is TranslationWsEvent.Failed -> Unit
    }
    // Verbose trace naming the event type and the thread of the main handler's looper.
    Timber.tag(STREAM_TAG).v("applied ${event::class.java.simpleName} on ${mainHandler.looper.thread.name}")
}

/**
 * Tears down after the socket closed or failed. A close while a negotiation fallback reconnects,
 * or one the user asked for, only clears this connection; any other loss ends the session and
 * tells the user the network failed.
 */
internal fun handleWsDisconnected(
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    intentionalWsClose: AtomicBoolean,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    scope: CoroutineScope,
    context: Context,
    user: UserPrefs.User?,
    fromLangState: MutableState<String>,
    toLangState: MutableState<String>,
    activeWsRef: AtomicReference<WebSocket?>,
    isConnectedState: MutableState<Boolean>,
    wsState: MutableState<WebSocket?>,
    mainHandler: Handler,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    captureJobState: MutableState<Job?>,
    aecState: MutableState<AcousticEchoCanceler?>,
    nsState: MutableState<NoiseSuppressor?>,
    audioRecordState: MutableState<AudioRecord?>,
    heartbeatJobState: MutableState<Job?>,
    negotiateFallbackInProgress: AtomicBoolean,
    activeUplinkState: MutableState<AudioUplinkClient?>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    micGuardAcquireJobState: MutableState<Job?>,
    isConnectingState: MutableState<Boolean>,
    scoWarmupJobState: MutableState<Job?>,
    isStreamingState: MutableState<Boolean>,
    showNetworkConnectionIssueDialogState: MutableState<Boolean>,
    sessionDiag: TranslationSessionDiag,
    resumableWasReconnecting: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    networkMonitor: TranslationNetworkMonitor,
    audioQueueManager: AudioQueueManager,
    autoTtsPlayer: AutoTtsPlayer,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    streamingSessionStartMsState: MutableLongState,
    streamingReadyLoggedGenState: MutableIntState,
    ephemeralTimeoutJobState: MutableState<Job?>,
    isDuckingState: MutableState<Boolean>,
    translateJobState: MutableState<Job?>,
    acceptTranslationTtsState: MutableState<Boolean>,
    pendingReleaseTranslationRouteState: MutableState<Boolean>,
    translationRouteLeaseHeldState: MutableState<Boolean>,
    previousAudioModeState: MutableState<Int>,
    previousSpeakerphoneOnState: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolumeState: MutableIntState,
    currentTranslationHistoryIdState: MutableState<Long?>,
    cause: String,
    reason: String,
) {
    // The teardown is posted to the main thread, because socket callbacks arrive on OkHttp's
    // threads.
    mainHandler.runOnMain {
        Timber.tag(DIAG_TAG).i("[ws_disconnected] cause=$cause reason=$reason")
        // The fallback closes the socket itself and has already started the next connection.
        if (negotiateFallbackInProgress.get()) return@runOnMain
        // The connection's uplink, socket, capture and heartbeat are cleared even after an
        // intended close, so nothing keeps feeding a dead socket.
        activeUplinkState.value = null
        audioUplinkRef.getAndSet(null)?.dispose()
        activeWsRef.set(null)
        wsState.value = null
        isConnectedState.value = false
        stopAudioCapture(localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, captureJobState, aecState, nsState, audioRecordState)
        stopHeartbeat(heartbeatJobState)
        // Only an unintended loss of a live or connecting session logs WS_DISCONNECT, notifies the
        // user and stops the session.
        if (intentionalWsClose.get() || (!isStreamingState.value && !isConnectingState.value)) return@runOnMain
        logTranslationAnalytics(
            scope, context, user, fromLangState, toLangState, AnalyticsActions.Translation.WS_DISCONNECT,
            success = 0, metadata = mapOf("cause" to cause, "reason" to reason.take(200)),
        )
        // The close reason and cause decide the failure kind shown in the background notice.
        val kind = TranslationSessionFailureKind.classify(reason, cause)
        TranslationSessionTerminalNotifier.notifyIfBackground(context, kind)
        showNetworkConnectionIssueDialogState.value = true
        // The stop reason is prefixed with ws_, for example ws_failure for the cause "failure".
        stopStreaming(
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration, activeWsRef,
            resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef, networkMonitor,
            audioQueueManager, autoTtsPlayer, ttsController, isStreamingState, isConnectingState,
            isConnectedState, captureJobState, heartbeatJobState, pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef, context, micGuardAcquireJobState, streamingSessionStartMsState, user,
            fromLangState, toLangState, streamingReadyLoggedGenState, scoWarmupJobState, localMicWavFileRef,
            localMicWavRafRef, localMicWavDataSizeRef, aecState, nsState, audioRecordState, wsState,
            ephemeralTimeoutJobState, isDuckingState, translateJobState, acceptTranslationTtsState,
            pendingReleaseTranslationRouteState, translationRouteLeaseHeldState, previousAudioModeState,
            previousSpeakerphoneOnState, audioManager, originalNotificationVolumeState,
            currentTranslationHistoryIdState, "ws_$cause", "handleWsDisconnected",
        )
    }
}

/** Ends a session whose network went away (non-resumable sessions; the resumable one resumes). */
internal fun endTranslationForNetworkIssue(
    intentionalWsClose: AtomicBoolean,
    context: Context,
    terminalFailureTipKind: MutableState<TranslationSessionFailureKind?>,
    isStreaming: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    showNetworkConnectionIssueDialog: MutableState<Boolean>,
    sessionDiag: TranslationSessionDiag,
    resumableWasReconnecting: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    scope: CoroutineScope,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    networkMonitor: TranslationNetworkMonitor,
    audioQueueManager: AudioQueueManager,
    autoTtsPlayer: AutoTtsPlayer,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    isConnected: MutableState<Boolean>,
    captureJob: MutableState<Job?>,
    heartbeatJob: MutableState<Job?>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    micGuardAcquireJob: MutableState<Job?>,
    streamingSessionStartMs: MutableLongState,
    user: UserPrefs.User?,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    streamingReadyLoggedGen: MutableIntState,
    scoWarmupJob: MutableState<Job?>,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    aec: MutableState<AcousticEchoCanceler?>,
    ns: MutableState<NoiseSuppressor?>,
    audioRecord: MutableState<AudioRecord?>,
    ws: MutableState<WebSocket?>,
    ephemeralTimeoutJob: MutableState<Job?>,
    isDucking: MutableState<Boolean>,
    translateJob: MutableState<Job?>,
    acceptTranslationTts: MutableState<Boolean>,
    pendingReleaseTranslationRoute: MutableState<Boolean>,
    translationRouteLeaseHeld: MutableState<Boolean>,
    previousAudioMode: MutableState<Int>,
    previousSpeakerphoneOn: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolume: MutableIntState,
    currentTranslationHistoryId: MutableState<Long?>,
    mainHandler: Handler,
    logTag: String,
) {
    // Runs on the main thread, and does nothing after an intended close or when no session is
    // live.
    mainHandler.runOnMain {
        if (intentionalWsClose.get() || (!isStreaming.value && !isConnecting.value)) return@runOnMain
        Timber.tag(DIAG_TAG).w("[$logTag] network lost, ending translation")
        // The tip kind is set before the stop, so the screen knows the session ended for the
        // network and not for the user.
        terminalFailureTipKind.value = TranslationSessionFailureKind.NETWORK
        showNetworkConnectionIssueDialog.value = true
        TranslationSessionTerminalNotifier.notifyIfBackground(context, TranslationSessionFailureKind.NETWORK)
        // This ends the session with reason network_offline; the caller's log tag is used as the
        // stop's source.
        stopStreaming(
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration, activeWsRef,
            resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef, networkMonitor,
            audioQueueManager, autoTtsPlayer, ttsController, isStreaming, isConnecting, isConnected, captureJob,
            heartbeatJob, pendingMicGuardHandoffToken, translationMicGuardLeaseRef, context, micGuardAcquireJob,
            streamingSessionStartMs, user, fromLang, toLang, streamingReadyLoggedGen, scoWarmupJob,
            localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aec, ns, audioRecord, ws,
            ephemeralTimeoutJob, isDucking, translateJob, acceptTranslationTts, pendingReleaseTranslationRoute,
            translationRouteLeaseHeld, previousAudioMode, previousSpeakerphoneOn, audioManager,
            originalNotificationVolume, currentTranslationHistoryId, "network_offline", logTag,
        )
    }
}

/**
 * The Bluetooth output went away: speech stops at once and the session ends, and the route is
 * given back; the user is told the device changed when a session was running.
 */
internal fun handleBluetoothAudioLost(
    isStreaming: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    pendingReleaseTranslationRoute: MutableState<Boolean>,
    translationRouteLeaseHeld: MutableState<Boolean>,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    autoTtsPlayer: AutoTtsPlayer,
    audioQueueManager: AudioQueueManager,
    textToSpeech: MutableState<TextToSpeech?>,
    showBluetoothChangeDialog: MutableState<Boolean>,
    sessionDiag: TranslationSessionDiag,
    resumableWasReconnecting: AtomicBoolean,
    intentionalWsClose: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    scope: CoroutineScope,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    networkMonitor: TranslationNetworkMonitor,
    isConnected: MutableState<Boolean>,
    captureJob: MutableState<Job?>,
    heartbeatJob: MutableState<Job?>,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    context: Context,
    micGuardAcquireJob: MutableState<Job?>,
    streamingSessionStartMs: MutableLongState,
    user: UserPrefs.User?,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    streamingReadyLoggedGen: MutableIntState,
    scoWarmupJob: MutableState<Job?>,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    aec: MutableState<AcousticEchoCanceler?>,
    ns: MutableState<NoiseSuppressor?>,
    audioRecord: MutableState<AudioRecord?>,
    ws: MutableState<WebSocket?>,
    ephemeralTimeoutJob: MutableState<Job?>,
    isDucking: MutableState<Boolean>,
    translateJob: MutableState<Job?>,
    acceptTranslationTts: MutableState<Boolean>,
    previousAudioMode: MutableState<Int>,
    previousSpeakerphoneOn: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolume: MutableIntState,
    currentTranslationHistoryId: MutableState<Long?>,
    streamingSessionWasActive: Boolean,
) {
    // Speech stops at once here (stop(true)), unlike the stop path, which lets the current segment
    // finish.
    ttsController.stop(true)
    autoTtsPlayer.stopAndClear()
    audioQueueManager.stopImmediate()
    // The platform TextToSpeech is stopped as well, so no speech engine keeps playing on the lost
    // route.
    textToSpeech.value?.stop()
    // The caller decides whether a session was running; only then is it stopped and the dialog
    // shown.
    if (streamingSessionWasActive) {
        stopStreaming(
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration, activeWsRef,
            resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef, networkMonitor,
            audioQueueManager, autoTtsPlayer, ttsController, isStreaming, isConnecting, isConnected, captureJob,
            heartbeatJob, pendingMicGuardHandoffToken, translationMicGuardLeaseRef, context, micGuardAcquireJob,
            streamingSessionStartMs, user, fromLang, toLang, streamingReadyLoggedGen, scoWarmupJob,
            localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aec, ns, audioRecord, ws,
            ephemeralTimeoutJob, isDucking, translateJob, acceptTranslationTts, pendingReleaseTranslationRoute,
            translationRouteLeaseHeld, previousAudioMode, previousSpeakerphoneOn, audioManager,
            originalNotificationVolume, currentTranslationHistoryId, "bluetooth_lost", "BluetoothAudioNoisyReceiver",
        )
        // The dialog shows after the stop, whose own reason is bluetooth_lost as well.
        showBluetoothChangeDialog.value = true
    }
    // Runs even without a session. With bluetooth_lost it never defers; after the stop above the
    // lease flag is already false, so the steward is not released twice.
    releaseTranslationAudioRoute(
        audioQueueManager, autoTtsPlayer, ttsController, translationRouteLeaseHeld, pendingReleaseTranslationRoute,
        acceptTranslationTts, isStreaming, isConnecting, scope, context, previousAudioMode, previousSpeakerphoneOn,
        "bluetooth_lost",
    )
}
