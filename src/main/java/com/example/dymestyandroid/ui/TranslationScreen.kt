/*
 * Live translation screen ("translation" route): the source pane shows what the server recognises
 * from the microphone, the translated pane what it translates into the target language, and each
 * translated segment is spoken when a Bluetooth output is present. The composable owns every
 * state holder and hands them to the screen pieces (TranslationScreenBody, the header and menus,
 * the listeners and collectors) and to the session functions below: startStreaming opens the
 * streaming-recognize socket (a ResumableTranslationClient session, or a plain socket with
 * StreamingWebSocketListener once the session path is switched off), startAudioCapture feeds it
 * 16 kHz PCM, handleTranscriptMessage / handleBinaryWsMessage apply the server's recognition and
 * translation events, and stopStreaming ends the session from the button, the language menus, the
 * notification's End action, a lost network or the screen leaving.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.api.TtsVoiceItem
import com.example.dymestyandroid.api.TtsVoicesPackData
import com.example.dymestyandroid.background.TranslationMicGuardLease
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.TranslationTtsController
import com.example.dymestyandroid.data.tts.TtsVoicePackRepository
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.RealtimeTranslationFeatures
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.network.audio.session.TranslationSessionFailureKind
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.assistant.rememberHomeGlassesConnected
import com.example.dymestyandroid.ui.components.common.ConfirmDialog
import com.example.dymestyandroid.ui.components.common.PageScaffold
import com.example.dymestyandroid.ui.components.common.TranslationPlaybackMuteButton
import com.example.dymestyandroid.ui.components.common.TranslationSpeechRates
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.AudioPlaybackUtils
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoTtsPlayer
import com.rennorio.blebridge.bridge.BleCmdRelay
import java.io.File
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import timber.log.Timber

/**
 * Log tag of the voice-selection failure below.
 */
private const val TAG = "TranslationScreen"

/** The single-translate stream of the screen ("bus" of the recognised speaker). */
private const val SINGLE_TRANSLATE_BUS_KEY = "single_translate"

/** Partial text left unchanged this long is moved into the recognised text. */
private const val EPHEMERAL_TIMEOUT_MS = 3_000L

/**
 * Everything a session needs is remembered here and handed down as holders. MutableState and the
 * Int/Long states drive recomposition. The atomics, one-slot arrays and Ref.IntRef are plain
 * holders that session functions and callbacks replace in place without recomposing. Every piece
 * receives the holder itself, not its value, so a write in one piece is seen by all the others.
 */
@Composable
fun TranslationScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One AudioManager for the screen's whole life; the route, volume and session functions share
    // it.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Main-looper handler. Callbacks use it through runOnMain before they touch Compose state.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val userState = remember { mutableStateOf<UserPrefs.User?>(null) }
    // Loaded once on entry. Until it completes, user is null, and analytics then sends a null uid.
    LaunchedEffect(Unit) { userState.value = UserPrefs.loadUser(context) }
    val user = userState.value
    // Lambdas that are built once, such as the TTS play binding, read currentUser.value when they
    // run, so they see a user loaded after they were created.
    val currentUser = rememberUpdatedState(user)

    // Committed recognised text. The partial text is kept apart in ephemeralSource until it is
    // committed or times out.
    val committedSource = remember { mutableStateOf("") }
    val ephemeralSource = remember { mutableStateOf("") }
    val translatedText = remember { mutableStateOf("") }
    val isBottomExpanded = remember { mutableStateOf(false) }
    // The stored pair is read each time the screen enters composition, so a pick made on the
    // language selection screen is in place when the user comes back.
    val fromLang = remember {
        // Read once each time the screen enters composition. A missing value means "auto", and
        // stored aliases such as "zh" become "cmn-Hans-CN".
        mutableStateOf(canonicalTranslationLang(LanguagePrefs.getSavedTranslationFromLanguage(context) ?: "auto"))
    }
    val toLang = remember {
        // A missing target falls back to "en-US".
        mutableStateOf(canonicalTranslationLang(LanguagePrefs.getSavedTranslationToLanguage(context) ?: "en-US"))
    }
    // Labels are computed at once so the first frame has text. The effect below keeps them in step
    // with later code changes.
    val fromLangLabel = remember { mutableStateOf(translationLangLabel(context, fromLang.value)) }
    val toLangLabel = remember { mutableStateOf(translationLangLabel(context, toLang.value)) }
    // Keyed on both codes, so a change made by either menu relabels both chips.
    LaunchedEffect(fromLang.value, toLang.value) {
        fromLangLabel.value = translationLangLabel(context, fromLang.value)
        toLangLabel.value = translationLangLabel(context, toLang.value)
    }
    val fromMenuExpanded = remember { mutableStateOf(false) }
    val toMenuExpanded = remember { mutableStateOf(false) }
    val speechRateMenuExpanded = remember { mutableStateOf(false) }
    val voiceMenuExpanded = remember { mutableStateOf(false) }
    // The stored rate passes through TranslationSpeechRates.normalize before the screen uses it.
    val speechRate = remember {
        mutableStateOf(TranslationSpeechRates.normalize(LanguagePrefs.getSavedTranslationSpeechRate(context)))
    }
    // Copy of the rate for the synthesize lambda, which is built once and would otherwise keep the
    // first value. Both this effect and the speed menu write it.
    val speechRateRef = remember { AtomicReference(speechRate.value) }
    LaunchedEffect(speechRate.value) { speechRateRef.set(speechRate.value) }

    val sessionDiag = remember { TranslationSessionDiag() }
    val pendingMicGuardHandoffToken = remember { AtomicReference<Long?>(null) }
    val translationMicGuardLeaseRef = remember { AtomicReference<TranslationMicGuardLease?>(null) }
    val resumableWasReconnecting = remember { AtomicBoolean(false) }
    val intentionalWsClose = remember { AtomicBoolean(false) }
    // Starts true when the v2 uplink flag is off, so the legacy uplink is used from the first
    // session.
    val forceLegacyUplink = remember { AtomicBoolean(!RealtimeTranslationFeatures.USE_AUDIO_UPLINK_V2) }
    val negotiateFallbackInProgress = remember { AtomicBoolean(false) }
    val streamingConnectGeneration = remember { AtomicInteger(0) }
    val activeWsRef = remember { AtomicReference<WebSocket?>(null) }
    // One-slot arrays box the local WAV file, its open RandomAccessFile and its data byte count.
    // Session functions can replace them in place through the shared array.
    val localMicWavFileRef = remember { arrayOfNulls<File>(1) }
    val localMicWavRafRef = remember { arrayOfNulls<RandomAccessFile>(1) }
    val localMicWavDataSizeRef = remember { LongArray(1) }
    val resumableClientRef = remember { AtomicReference<ResumableTranslationClient?>(null) }
    val pendingFinishingClientRef = remember { AtomicReference<ResumableTranslationClient?>(null) }
    val audioUplinkRef = remember { AtomicReference<AudioUplinkClient?>(null) }
    val lastCodecNetworkUpdateAt = remember { AtomicLong(0L) }
    val legacySpeechSequence = remember { AtomicInteger(0) }
    val translationInputDeviceRef = remember { AtomicReference<String?>(null) }
    // Int box that is shared by reference with the session functions.
    val lastTranslatedEphemeralLength = remember { Ref.IntRef() }
    // Insertion-ordered sets: a repeated line is not stored twice, and iteration follows arrival
    // order.
    val committedLines = remember { linkedSetOf<String>() }
    val translatedTexts = remember { linkedSetOf<String>() }
    // One tracker for the screen, passed to the session start.
    val segmentTracker = remember { RealtimeTranslationSegmentTracker() }

    // Created once. Its providers read the current socket's send queue (0 when there is no socket)
    // and the pending audio of the v2 uplink, falling back to the resumable client's uplink(1).
    // With neither, pending audio is null.
    val networkMonitor = remember {
        TranslationNetworkMonitor(
            scope = scope,
            queueBytesProvider = { activeWsRef.get()?.queueSize() ?: 0L },
            pendingAudioMsProvider = {
                (audioUplinkRef.get() ?: resumableClientRef.get()?.uplink(1))?.pendingAudioMs()
            },
        )
    }
    // Banner state follows the monitor and is read by the body and the session start.
    val networkBannerState = networkMonitor.bannerState.collectAsState()
    // The audio queue and the player are created once and are shared by the TTS binding, the route
    // release and teardown.
    val audioQueueManager = remember { AudioQueueManager(context, scope) }
    val autoTtsPlayer = remember { AutoTtsPlayer(context) }

    // isStreaming, isConnecting and isConnected are separate flags. The idle release below checks
    // the first two, so the route is never released while a session runs or starts.
    val isStreaming = remember { mutableStateOf(false) }
    val isConnecting = remember { mutableStateOf(false) }
    val isConnected = remember { mutableStateOf(false) }
    // Job holders that the session functions start and the stop paths cancel.
    val captureJob = remember { mutableStateOf<Job?>(null) }
    val heartbeatJob = remember { mutableStateOf<Job?>(null) }
    val micGuardAcquireJob = remember { mutableStateOf<Job?>(null) }
    val scoWarmupJob = remember { mutableStateOf<Job?>(null) }
    val ephemeralTimeoutJob = remember { mutableStateOf<Job?>(null) }
    val translateJob = remember { mutableStateOf<Job?>(null) }
    val streamingSessionStartMs = remember { mutableLongStateOf(0L) }
    val streamingReadyLoggedGen = remember { mutableIntStateOf(0) }
    // Audio effects and the recorder of the running capture, kept so teardown can release them.
    val aec = remember { mutableStateOf<AcousticEchoCanceler?>(null) }
    val ns = remember { mutableStateOf<NoiseSuppressor?>(null) }
    val audioRecord = remember { mutableStateOf<AudioRecord?>(null) }
    val ws = remember { mutableStateOf<WebSocket?>(null) }
    val activeUplink = remember { mutableStateOf<AudioUplinkClient?>(null) }
    val isDucking = remember { mutableStateOf(false) }
    val acceptTranslationTts = remember { mutableStateOf(false) }
    val pendingReleaseTranslationRoute = remember { mutableStateOf(false) }
    val translationRouteLeaseHeld = remember { mutableStateOf(false) }
    // The audio mode and speakerphone setting saved when the translation route is taken, so
    // releaseTranslationAudioRoute can put them back.
    val previousAudioMode = remember { mutableStateOf(AudioManager.MODE_NORMAL) }
    val previousSpeakerphoneOn = remember { mutableStateOf(false) }
    // -1 means no notification volume has been saved.
    val originalNotificationVolume = remember { mutableIntStateOf(-1) }
    val currentTranslationHistoryId = remember { mutableStateOf<Long?>(null) }
    val enableEphemeralTimeout = remember { mutableStateOf(true) }
    val lastProcessedSourceLength = remember { mutableStateOf(0) }
    val isPlaybackMuted = remember { mutableStateOf(false) }
    // The TextToSpeech engine is created on entry. isTtsReady turns true only when its init
    // reports SUCCESS.
    val textToSpeech = remember { mutableStateOf<TextToSpeech?>(null) }
    val isTtsReady = remember { mutableStateOf(false) }
    val showTimeoutDialog = remember { mutableStateOf(false) }
    val showNetworkConnectionIssueDialog = remember { mutableStateOf(false) }
    val showOverlayPermissionDialog = remember { mutableStateOf(false) }
    val showBluetoothChangeDialog = remember { mutableStateOf(false) }
    // Failure kind shown by the network dialog; null falls back to the NETWORK texts.
    val terminalFailureTipKind = remember { mutableStateOf<TranslationSessionFailureKind?>(null) }
    // Checked once at first composition; after that, the launcher callback updates it.
    val hasMicPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val pendingStartAfterPermission = remember { mutableStateOf(false) }
    val isRequestingMicPermission = remember { mutableStateOf(false) }
    // Voice pack snapshot, loaded once per entry. The session start and the voice menu read the
    // current snapshot through the State.
    val ttsVoicePack = TtsVoicePackRepository.snapshot.collectAsState()
    LaunchedEffect(Unit) { TtsVoicePackRepository.ensureLoaded(context) }
    // Whether the glasses are connected; passed to the session start and the body.
    val glassesConnected = rememberHomeGlassesConnected()

    val micPleaseSpeakText = stringResource(R.string.translate_please_speak)
    // The hint names the source language, or says it is detected when the source is "auto".
    val micPleaseSpeakSourceText = if (fromLang.value == "auto") {
        stringResource(R.string.translate_please_speak_auto)
    } else {
        "${stringResource(R.string.translate_please_speak)} (${fromLangLabel.value})"
    }
    val micPleaseSpeakAutoText = stringResource(R.string.translate_please_speak_auto)
    val micPermissionMissingText = stringResource(R.string.permission_mic_missing)

    // One controller per screen: the synthesizer fetches cloud PCM for a segment, the player plays
    // it through the AutoTtsPlayer (system TTS when the cloud stream fails before it starts).
    val ttsController = remember {
        // One controller per screen, created and bound once. Both lambdas read live values through
        // speechRateRef, currentUser and the state holders rather than copies taken at creation.
        TranslationTtsController<AutoTtsPcmClient.PcmStream>(scope).also { controller ->
            controller.bind(
                synthesize = { speech -> prepareSpeechStream(scope, speechRateRef, context, speech) },
                play = { speech, stream ->
                    playTranslationSpeech(
                        speech, stream, autoTtsPlayer, scope, context, currentUser.value,
                        fromLang, toLang, isTtsReady, textToSpeech,
                    )
                },
            )
        }
    }

    // The launcher is declared before the pieces that take it; a grant started from the button
    // resumes the start that asked for it.
    val startAfterPermission = remember { arrayOfNulls<() -> Unit>(1) }
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasMicPermission.value = granted
        isRequestingMicPermission.value = false
        // Only a start that asked for the permission resumes. A grant from the entry request just
        // enables the button.
        if (granted && pendingStartAfterPermission.value) {
            pendingStartAfterPermission.value = false
            startAfterPermission[0]?.invoke()
        } else if (!granted) {
            pendingStartAfterPermission.value = false
            Toast.makeText(context, micPermissionMissingText, Toast.LENGTH_SHORT).show()
        }
    }

    // Every holder is passed in. currentUser.value is read when the button is tapped, not when the
    // lambda is built.
    val startFromButton: () -> Unit = {
        startStreaming(
            forceLegacyUplink, micPermissionMissingText, requestPermissionLauncher,
            context, intentionalWsClose, localMicWavFileRef, localMicWavRafRef,
            localMicWavDataSizeRef, currentUser.value, translationMicGuardLeaseRef,
            pendingMicGuardHandoffToken, scope, pendingFinishingClientRef,
            resumableClientRef, resumableWasReconnecting, SINGLE_TRANSLATE_BUS_KEY, ttsController,
            autoTtsPlayer, audioQueueManager, streamingConnectGeneration,
            activeWsRef, audioManager, lastTranslatedEphemeralLength,
            committedLines, translatedTexts, segmentTracker, sessionDiag,
            isStreaming, isConnecting, hasMicPermission,
            pendingStartAfterPermission, isRequestingMicPermission,
            ephemeralSource, micGuardAcquireJob, fromLang, toLang, speechRateRef,
            translationInputDeviceRef, networkMonitor, ttsVoicePack,
            glassesConnected, networkBannerState, streamingSessionStartMs,
            streamingReadyLoggedGen, pendingReleaseTranslationRoute,
            acceptTranslationTts, isPlaybackMuted, textToSpeech, ws,
            previousAudioMode, previousSpeakerphoneOn, committedSource,
            translatedText, lastProcessedSourceLength,
            currentTranslationHistoryId, ephemeralTimeoutJob, scoWarmupJob,
            translationRouteLeaseHeld, audioUplinkRef, isConnected, mainHandler,
            legacySpeechSequence, isDucking, enableEphemeralTimeout,
            EPHEMERAL_TIMEOUT_MS, translateJob, captureJob, heartbeatJob, aec, ns,
            audioRecord, originalNotificationVolume, showTimeoutDialog,
            activeUplink, showNetworkConnectionIssueDialog,
            lastCodecNetworkUpdateAt, negotiateFallbackInProgress
        )
    }
    // Reassigned on every composition, so the slot always holds the lambda from the latest
    // composition.
    startAfterPermission[0] = startFromButton

    // Runs once per entry into composition.
    LaunchedEffect(Unit) {
        // The start button stays disabled without the microphone, so it is asked for on entry.
        if (!hasMicPermission.value && !isRequestingMicPermission.value) {
            isRequestingMicPermission.value = true
            requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        // Built with the application context. The init callback sets readiness, and until it does,
        // isTtsReady stays false.
        textToSpeech.value = TextToSpeech(context.applicationContext) { status ->
            isTtsReady.value = status == TextToSpeech.SUCCESS
        }
        // Logs the page entry with the pair as it stands on entry.
        logTranslationAnalytics(
            scope, context, currentUser.value, fromLang, toLang,
            AnalyticsActions.Page.enter(AnalyticsActions.Translation.PAGE_STREAMING),
        )
    }

    // Monitoring lasts for as long as the screen is composed. The returned object's onDispose runs
    // when the key changes or the screen leaves.
    DisposableEffect(networkMonitor) {
        networkMonitor.start()
        NetworkMonitorDisposable(networkMonitor)
    }

    // Ends a non-resumable session when the network drops.
    LaunchedEffect(networkMonitor) {
        // Collected for the screen's life. The collector gets every session holder, so it can end
        // the session itself and raise the network dialog.
        NetworkMonitor.quality.collect(
            TranslationNetworkQualityCollector(
                intentionalWsClose, resumableClientRef, isStreaming, isConnecting, context,
                terminalFailureTipKind, showNetworkConnectionIssueDialog, sessionDiag,
                resumableWasReconnecting, streamingConnectGeneration, activeWsRef, audioUplinkRef,
                scope, pendingFinishingClientRef, networkMonitor, audioQueueManager, autoTtsPlayer,
                ttsController, isConnected, captureJob, heartbeatJob, pendingMicGuardHandoffToken,
                translationMicGuardLeaseRef, micGuardAcquireJob, streamingSessionStartMs,
                currentUser.value, fromLang, toLang, streamingReadyLoggedGen, scoWarmupJob,
                localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aec, ns, audioRecord,
                ws, ephemeralTimeoutJob, isDucking, translateJob, acceptTranslationTts,
                pendingReleaseTranslationRoute, translationRouteLeaseHeld, previousAudioMode,
                previousSpeakerphoneOn, audioManager, originalNotificationVolume,
                currentTranslationHistoryId, mainHandler,
            )
        )
    }

    // When the last queued speech has played, a route release that was waiting for it runs.
    DisposableEffect(ttsController) {
        // The callback's work is done on the main thread through the handler. The release runs
        // only if a release was deferred and no session is streaming or connecting, so a session
        // started in the meantime keeps the route.
        ttsController.onIdle = {
            mainHandler.runOnMain {
                if (pendingReleaseTranslationRoute.value && !isStreaming.value && !isConnecting.value) {
                    releaseTranslationAudioRoute(
                        audioQueueManager, autoTtsPlayer, ttsController, translationRouteLeaseHeld,
                        pendingReleaseTranslationRoute, acceptTranslationTts, isStreaming, isConnecting,
                        scope, context, previousAudioMode, previousSpeakerphoneOn, "tts_idle",
                    )
                }
            }
        }
        // Returned as the effect's result; it receives the controller whose onIdle was set here.
        TranslationTtsDisposableEffect(ttsController)
    }

    // The receiver gets every holder it needs to stop a session and raise the Bluetooth change
    // dialog.
    DisposableEffect(Unit) {
        val receiver = BluetoothAudioNoisyReceiver(
            isStreaming, isConnecting, pendingReleaseTranslationRoute, translationRouteLeaseHeld,
            ttsController, autoTtsPlayer, audioQueueManager, textToSpeech, showBluetoothChangeDialog,
            sessionDiag, resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration,
            activeWsRef, resumableClientRef, audioUplinkRef, scope, pendingFinishingClientRef,
            networkMonitor, isConnected, captureJob, heartbeatJob, pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef, context, micGuardAcquireJob, streamingSessionStartMs,
            currentUser.value, fromLang, toLang, streamingReadyLoggedGen, scoWarmupJob,
            localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, aec, ns, audioRecord, ws,
            ephemeralTimeoutJob, isDucking, translateJob, acceptTranslationTts, previousAudioMode,
            previousSpeakerphoneOn, audioManager, originalNotificationVolume,
            currentTranslationHistoryId, mainHandler,
        )
        // ACTION_AUDIO_BECOMING_NOISY is the system broadcast sent when output is about to move
        // from a headset or Bluetooth device to the speaker. Registering as not exported still
        // lets system broadcasts through.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Returned as the effect's result. It gets the registered receiver together with the
        // engine, players and every session holder for the screen's teardown.
        TranslationScreenDisposableEffect(
            context, receiver, ttsController, autoTtsPlayer, audioQueueManager, scope,
            currentUser.value, fromLang, toLang, sessionDiag, resumableWasReconnecting,
            intentionalWsClose, streamingConnectGeneration, activeWsRef, resumableClientRef,
            audioUplinkRef, pendingFinishingClientRef, networkMonitor, isStreaming, isConnecting,
            isConnected, captureJob, heartbeatJob, pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef, micGuardAcquireJob, streamingSessionStartMs,
            streamingReadyLoggedGen, scoWarmupJob, localMicWavFileRef, localMicWavRafRef,
            localMicWavDataSizeRef, aec, ns, audioRecord, ws, ephemeralTimeoutJob, isDucking,
            translateJob, acceptTranslationTts, pendingReleaseTranslationRoute,
            translationRouteLeaseHeld, previousAudioMode, previousSpeakerphoneOn, audioManager,
            originalNotificationVolume, currentTranslationHistoryId, textToSpeech,
        )
    }

    // Back only pops the route; leaving composition is what runs the disposal above.
    PageScaffold(
        title = stringResource(R.string.translate_solo_mode),
        onBack = { navController.popBackStack() },
        actions = {
            TranslationPlaybackMuteButton(
                isMuted = isPlaybackMuted.value,
                onToggle = {
                    val nextMuted = !isPlaybackMuted.value
                    isPlaybackMuted.value = nextMuted
                    // Muting drops what is queued or playing; unmuting only lets later segments speak.
                    if (nextMuted) {
                        // Stops what the controller has queued and what the player is outputting.
                        // Segments that arrive later are dropped by scheduleSpeech while the flag
                        // is set.
                        ttsController.stop(false)
                        autoTtsPlayer.stopAndClear()
                    }
                    logTranslationAnalytics(
                        scope, context, currentUser.value, fromLang, toLang,
                        AnalyticsActions.Translation.PLAYBACK_TOGGLE,
                        metadata = mapOf("muted" to nextMuted.toString()),
                    )
                },
            )
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { navController.navigate("dual") }) {
                // Opens the dual screen; this screen's disposal runs when it leaves composition.
                Text(stringResource(R.string.translate_dual_mode))
            }
        },
    ) { innerPadding ->
        TranslationScreenBody(
            networkMonitor, committedSource, ephemeralSource, isBottomExpanded, fromLangLabel, context,
            scope, currentUser.value, fromLang, toLang, fromMenuExpanded, translationLanguageCodes,
            navController, speechRate, sessionDiag, pendingMicGuardHandoffToken,
            translationMicGuardLeaseRef, resumableWasReconnecting, intentionalWsClose,
            streamingConnectGeneration, activeWsRef, localMicWavFileRef, localMicWavRafRef,
            localMicWavDataSizeRef, resumableClientRef, audioUplinkRef, pendingFinishingClientRef,
            audioQueueManager, ttsController, autoTtsPlayer, audioManager, isStreaming, isConnecting,
            isConnected, captureJob, heartbeatJob, micGuardAcquireJob, streamingSessionStartMs,
            streamingReadyLoggedGen, scoWarmupJob, aec, ns, audioRecord, ws, ephemeralTimeoutJob,
            isDucking, translateJob, acceptTranslationTts, pendingReleaseTranslationRoute,
            translationRouteLeaseHeld, previousAudioMode, previousSpeakerphoneOn,
            originalNotificationVolume, currentTranslationHistoryId, translatedText, toLangLabel,
            toMenuExpanded, micPleaseSpeakText, micPleaseSpeakSourceText, micPleaseSpeakAutoText,
            micPermissionMissingText, ttsVoicePack, glassesConnected, speechRateMenuExpanded,
            speechRateRef, voiceMenuExpanded, hasMicPermission, showOverlayPermissionDialog,
            forceLegacyUplink, requestPermissionLauncher, SINGLE_TRANSLATE_BUS_KEY,
            lastTranslatedEphemeralLength, committedLines, translatedTexts, segmentTracker,
            pendingStartAfterPermission, isRequestingMicPermission, translationInputDeviceRef,
            networkBannerState, isPlaybackMuted, textToSpeech, lastProcessedSourceLength, mainHandler,
            legacySpeechSequence, enableEphemeralTimeout, EPHEMERAL_TIMEOUT_MS, showTimeoutDialog,
            activeUplink, showNetworkConnectionIssueDialog, lastCodecNetworkUpdateAt,
            negotiateFallbackInProgress,
        )(innerPadding)
    }

    // With no recorded failure kind, the NETWORK title and message are shown.
    ConfirmDialog(
        visible = showNetworkConnectionIssueDialog.value,
        onConfirm = { showNetworkConnectionIssueDialog.value = false },
        onDismiss = { showNetworkConnectionIssueDialog.value = false },
        title = stringResource((terminalFailureTipKind.value ?: TranslationSessionFailureKind.NETWORK).titleRes),
        message = stringResource((terminalFailureTipKind.value ?: TranslationSessionFailureKind.NETWORK).messageRes),
        confirmText = stringResource(android.R.string.ok),
        dismissText = stringResource(android.R.string.cancel),
    )
    // Timeout dialog; both buttons only hide it.
    ConfirmDialog(
        visible = showTimeoutDialog.value,
        onConfirm = { showTimeoutDialog.value = false },
        onDismiss = { showTimeoutDialog.value = false },
        title = stringResource(R.string.timeout_tittle),
        message = stringResource(R.string.timeout_content),
        confirmText = stringResource(android.R.string.ok),
        dismissText = stringResource(android.R.string.cancel),
    )
    // Shown by the noisy-audio receiver; both buttons only hide it.
    ConfirmDialog(
        visible = showBluetoothChangeDialog.value,
        onConfirm = { showBluetoothChangeDialog.value = false },
        onDismiss = { showBluetoothChangeDialog.value = false },
        title = stringResource(R.string.translate_bluetooth_change_title),
        message = stringResource(R.string.translate_bluetooth_change_message),
        confirmText = stringResource(android.R.string.ok),
        dismissText = stringResource(android.R.string.cancel),
    )
    // The same string serves as both title and message.
    ConfirmDialog(
        visible = showOverlayPermissionDialog.value,
        onConfirm = { showOverlayPermissionDialog.value = false },
        onDismiss = { showOverlayPermissionDialog.value = false },
        title = stringResource(R.string.permission_overlay_missing),
        message = stringResource(R.string.permission_overlay_missing),
        confirmText = stringResource(android.R.string.ok),
        dismissText = stringResource(android.R.string.cancel),
    )
}

// ---------------------------------------------------------------------------------------------
// Small helpers shared by the screen pieces
// ---------------------------------------------------------------------------------------------

/** Runs [block] on the handler's thread, inline when already there. */
internal fun runOnMain(handler: Handler, block: () -> Unit) {
    // When called on the handler's looper, the block runs inline and has taken effect before the
    // call returns. From any other thread it is posted and runs later, in post order.
    if (Looper.myLooper() == handler.looper) block() else handler.post(block)
}

/**
 * JvmName is needed because this extension compiles to the same JVM signature as
 * runOnMain(Handler, () -> Unit).
 */
@JvmName("runOnMainOf")
internal fun Handler.runOnMain(block: () -> Unit) = runOnMain(this, block)

/** `<ws base>/v2/ws/streaming-recognize?uid=&token=&protocolVersion=2&capabilities=translation_update` */
internal fun buildStreamingUrl(wsBase: String, uid: String, token: String): String {
    // Trailing slashes are removed, so a base that ends in "/" does not give a double slash before
    // v2.
    val base = wsBase.trimEnd('/')
    // Only the token is form-encoded as UTF-8; the uid is inserted as given.
    return "$base/v2/ws/streaming-recognize?uid=$uid&token=${URLEncoder.encode(token, "UTF-8")}" +
        "&protocolVersion=2&capabilities=translation_update"
}

/** Speech plays on the voice-call stream while translating; a muted stream is raised to half. */
internal fun ensureTranslationVoiceCallVolume(audioManager: AudioManager) {
    // Any exception from the audio service is swallowed. The volume is raised only when it is 0
    // and the maximum is positive, to (max + 1) / 2: a maximum of 7 gives 4, and 15 gives 8. Flags
    // of 0 show no volume UI.
    runCatching {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0 && max > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (max + 1) / 2, 0)
        }
    }
}

/** Tells the glasses to enter (0x06) or leave (0x07) translate mode. */
internal fun notifyGlassesTranslateMode(context: Context, enabled: Boolean) {
    // The flag picks one of two relay commands; nothing is sent back to the caller.
    if (enabled) BleCmdRelay.sendStartTranslate(context) else BleCmdRelay.sendStopTranslate(context)
}

/**
 * Same JVM-signature reason as the Handler extension above.
 */
@JvmName("notifyGlassesTranslateModeOf")
internal fun Context.notifyGlassesTranslateMode(enabled: Boolean) = notifyGlassesTranslateMode(this, enabled)

/** "auto" is recognised as such; the target never is. */
internal fun buildSingleTranslateSendLanguages(fromLang: String, toLang: String): SingleTranslateSendLanguages {
    // Example: from "zh" and to "auto" give recognition and source "cmn-Hans-CN" and target
    // "en-US". Recognition and source are always the same code.
    val source = canonicalTranslationLang(fromLang)
    val target = canonicalTranslationLang(toLang).takeIf { it != "auto" } ?: "en-US"
    return SingleTranslateSendLanguages(recognitionLang = source, sourceLang = source, targetLang = target)
}

/** Collapses runs of spaces and tabs, keeps line breaks, trims the ends. */
internal fun normalizeWsTextPreserveNewlines(text: String): String =
    text.replace('\r', '\n')
        .lines()
        .joinToString("\n") { it.replace(Regex("[ \\t\\u3000]+"), " ").trim() }
        .trim()

/**
 * Passes the check through to AudioPlaybackUtils; scheduleSpeech uses it for its diagnostic line.
 */
internal fun hasBluetoothAudioDevice(context: Context): Boolean = AudioPlaybackUtils.hasBluetoothDevice(context)

/**
 * Builds the ext map from the current pair, the action type and any metadata, then logs under the
 * translation module. The page is always the streaming page, and success defaults to 1.
 */
internal fun logTranslationAnalytics(
    scope: CoroutineScope,
    context: Context,
    user: UserPrefs.User?,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    action: String,
    success: Int = 1,
    metadata: Map<String, String> = emptyMap(),
    actionType: Int = 0,
    appAreaOverride: Boolean = false,
) {
    // Keys are put in order, and metadata goes last, so a metadata key such as "source_lang"
    // replaces the state's value.
    val ext = buildMap {
        put("source_lang", fromLang.value)
        put("target_lang", toLang.value)
        put("action_type", actionType.toString())
        // app_area is added only when asked for; otherwise the key is absent.
        if (appAreaOverride) put("app_area", "translation")
        putAll(metadata)
    }
    EventLogger.log(
        context,
        uid = user?.id,
        module = "translation",
        action = action,
        page = AnalyticsActions.Translation.PAGE_STREAMING,
        result = success,
        ext = ext,
    )
}

/**
 * Only logs a PLAY_SUCCESS event with the segment's language and length. "cloud" records whether
 * the cloud stream had started playback.
 */
internal suspend fun finishTranslationPlayback(
    context: Context,
    user: UserPrefs.User?,
    stream: AutoTtsPcmClient.PcmStream,
    speech: TranslationTtsController.Speech,
) {
    // Result is always 1 here, whatever the stream did.
    EventLogger.log(
        context,
        uid = user?.id,
        module = "translation",
        action = AnalyticsActions.Translation.PLAY_SUCCESS,
        page = AnalyticsActions.Translation.PAGE_STREAMING,
        result = 1,
        ext = mapOf(
            "language" to speech.languageCode,
            "text_length" to speech.text.length.toString(),
            "cloud" to stream.hasStartedPlayback.toString(),
        ),
    )
}

/** Stores the pair and the speech rate; an override wins over the state's value. */
internal fun persistSingleTranslationSettings(
    context: Context,
    scope: CoroutineScope,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    speechRate: MutableState<Double>,
    fromLangOverride: String? = null,
    toLangOverride: String? = null,
) {
    // A given override replaces the state's value for that side only; the state itself is not
    // changed.
    val from = fromLangOverride ?: fromLang.value
    val to = toLangOverride ?: toLang.value
    // All three values are read on the calling thread before the launch, so the IO coroutine
    // writes the values as they were at the call, even if the state changes meanwhile.
    val rate = speechRate.value
    // The three writes run in order on the IO dispatcher, and the caller does not wait for them.
    scope.launch(Dispatchers.IO) {
        LanguagePrefs.saveTranslationFromLanguage(context, from)
        LanguagePrefs.saveTranslationToLanguage(context, to)
        LanguagePrefs.saveTranslationSpeechRate(context, rate)
    }
}

internal fun copyToClipboard(
    context: Context,
    scope: CoroutineScope,
    user: UserPrefs.User?,
    lastFromLang: MutableState<String>,
    lastToLang: MutableState<String>,
    text: String,
    isAutoCopy: Boolean,
) {
    // Only empty text returns early. Whitespace-only text is still copied, toasted and logged.
    if (text.isEmpty()) return
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is fixed; the text replaces whatever the primary clip held.
    clipboard.setPrimaryClip(ClipData.newPlainText("translation", text))
    Toast.makeText(context, context.getString(R.string.app_copied), Toast.LENGTH_SHORT).show()
    // Logs whether the copy was automatic, along with the text length.
    logTranslationAnalytics(
        scope, context, user, lastFromLang, lastToLang,
        AnalyticsActions.Translation.CONTENT_COPY,
        metadata = mapOf("auto" to isAutoCopy.toString(), "text_length" to text.length.toString()),
    )
}

/**
 * Queues one translated segment for speech unless playback is muted or the session no longer
 * accepts speech; the controller drops it when [speechSessionId] is not its current session.
 */
internal fun scheduleSpeech(
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    speechRateRef: AtomicReference<Double>,
    isPlaybackMutedDelegate: MutableState<Boolean>,
    acceptTranslationTtsDelegate: MutableState<Boolean>,
    context: Context,
    toLangDelegate: MutableState<String>,
    ttsVoicePackDelegate: State<TtsVoicesPackData?>,
    sourceText: String,
    sourceLanguage: String,
    segmentKey: String,
    speechSessionId: Long,
) {
    // When muted or when the session no longer accepts speech, nothing is queued and nothing is
    // logged.
    if (isPlaybackMutedDelegate.value || !acceptTranslationTtsDelegate.value) return
    // Blank segments are never submitted.
    if (sourceText.isBlank()) return
    // A blank language falls back to the current target code.
    val language = sourceLanguage.ifBlank { toLangDelegate.value }
    // Diagnostic line with the rate, the number of voices for the language and whether Bluetooth
    // output is present.
    Timber.tag("TranslationDiag").d(
        "[tts_schedule] key=$segmentKey lang=$language rate=${speechRateRef.get()} " +
            "voices=${TtsVoicePackRepository.voicesForLanguage(ttsVoicePackDelegate.value, language).size} " +
            "bt=${hasBluetoothAudioDevice(context)}"
    )
    // The controller keys the speech by segmentKey and checks speechSessionId against its own
    // session.
    ttsController.submit(segmentKey, sourceText, language, speechSessionId)
}

// ---------------------------------------------------------------------------------------------
// Composable pieces
// ---------------------------------------------------------------------------------------------

/** One-line header of the source pane while the translated pane is expanded. */
@Composable
internal fun CollapsedSourceHeader(label: String, tail: String) {
    // Label, then the tail cut to one line with an ellipsis.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label)
        Spacer(Modifier.width(8.dp))
        Text(tail, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Blocks the screen with a spinner while the socket connects. */
@Composable
internal fun ConnectingOverlay(text: String) {
    // The dismiss request does nothing, so back presses and outside taps leave the overlay up
    // until the caller stops showing it.
    Dialog(onDismissRequest = {}) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.size(12.dp))
            Text(text)
        }
    }
}

/** A language label that opens [content] as its dropdown; [iconRes] 0 shows no icon. */
@Composable
internal fun LanguageChip(
    label: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    iconRes: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Box anchors the dropdown to the chip.
    Box {
        // A tap toggles the menu: it opens when closed and closes when open.
        Row(
            modifier = Modifier
                .background(Color.White.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                .then(UiUtil.noRippleClick(Modifier) { onExpandedChange(!expanded) })
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An icon resource of 0 skips both the icon and its spacer.
            if (iconRes != 0) {
                Image(painter = painterResource(iconRes), contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Dismissing only reports false; the caller owns the expanded flag.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp)),
        ) {
            // Hands the DropdownMenu's own ColumnScope to the content through the wrapper.
            LanguageChipDropdownContent(content, this)()
        }
    }
}

/** 语言菜单正文：在 DropdownMenu 的 [ColumnScope] 中调用 [menuContent]。 */
internal class LanguageChipDropdownContent(
    private val menuContent: @Composable ColumnScope.() -> Unit,
    private val dropdownMenuScope: ColumnScope,
) {
    @Composable
    operator fun invoke() {
        // Supplies the DropdownMenu's ColumnScope as receiver, so the menu content fits where a
        // plain no-argument composable is expected.
        menuContent(dropdownMenuScope)
    }
}

/** Language dropdown of a pane: the target's by default, the source's with [side] "from". */
@Composable
internal fun ColumnScope.TranslationScreenLanguageMenu(
    translationLanguageCodes: List<String>,
    navController: NavHostController,
    toLang: MutableState<String>,
    fromLang: MutableState<String>,
    speechRate: MutableState<Double>,
    context: Context,
    scope: CoroutineScope,
    sessionDiag: TranslationSessionDiag,
    pendingMicGuardHandoffToken: AtomicReference<Long?>,
    translationMicGuardLeaseRef: AtomicReference<TranslationMicGuardLease?>,
    user: UserPrefs.User?,
    networkMonitor: TranslationNetworkMonitor,
    resumableWasReconnecting: AtomicBoolean,
    intentionalWsClose: AtomicBoolean,
    streamingConnectGeneration: AtomicInteger,
    activeWsRef: AtomicReference<WebSocket?>,
    localMicWavFileRef: Array<File?>,
    localMicWavRafRef: Array<RandomAccessFile?>,
    localMicWavDataSizeRef: LongArray,
    resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    audioUplinkRef: AtomicReference<AudioUplinkClient?>,
    pendingFinishingClientRef: AtomicReference<ResumableTranslationClient?>,
    audioQueueManager: AudioQueueManager,
    ttsController: TranslationTtsController<AutoTtsPcmClient.PcmStream>,
    autoTtsPlayer: AutoTtsPlayer,
    audioManager: AudioManager,
    menuExpanded: MutableState<Boolean>,
    isStreaming: MutableState<Boolean>,
    isConnecting: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    captureJob: MutableState<Job?>,
    heartbeatJob: MutableState<Job?>,
    micGuardAcquireJob: MutableState<Job?>,
    streamingSessionStartMs: MutableLongState,
    streamingReadyLoggedGen: MutableIntState,
    scoWarmupJob: MutableState<Job?>,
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
    originalNotificationVolume: MutableIntState,
    currentTranslationHistoryId: MutableState<Long?>,
    side: String = "to",
) {
    // Builds the items with every holder the language change needs, then applies them in this
    // menu's ColumnScope.
    TranslationLanguageMenuItems(
        translationLanguageCodes, navController, toLang, fromLang, speechRate, context, scope,
        sessionDiag, pendingMicGuardHandoffToken, translationMicGuardLeaseRef, user, networkMonitor,
        resumableWasReconnecting, intentionalWsClose, streamingConnectGeneration, activeWsRef,
        localMicWavFileRef, localMicWavRafRef, localMicWavDataSizeRef, resumableClientRef,
        audioUplinkRef, pendingFinishingClientRef, audioQueueManager, ttsController, autoTtsPlayer,
        audioManager, menuExpanded, isStreaming, isConnecting, isConnected, captureJob,
        heartbeatJob, micGuardAcquireJob, streamingSessionStartMs, streamingReadyLoggedGen,
        scoWarmupJob, aec, ns, audioRecord, ws, ephemeralTimeoutJob, isDucking, translateJob,
        acceptTranslationTts, pendingReleaseTranslationRoute, translationRouteLeaseHeld,
        previousAudioMode, previousSpeakerphoneOn, originalNotificationVolume,
        currentTranslationHistoryId, side,
    )(this)
}

/**
 * Text of the translated pane: the translation, or before anything was translated a hint that
 * follows the state (permission missing, recognised text pending, please speak).
 */
@Composable
internal fun TranslationScreenScrollContent(
    dstScroll: ScrollState,
    micPleaseSpeakText: String,
    micPleaseSpeakSourceText: String,
    micPleaseSpeakAutoText: String,
    micPermissionMissingText: String?,
    translatedText: MutableState<String>,
    committedSource: MutableState<String>,
    ephemeralSource: MutableState<String>,
) {
    // Scrolls to the bottom each time the translated text changes, so the newest translation stays
    // in view.
    LaunchedEffect(translatedText.value) { dstScroll.scrollTo(dstScroll.maxValue) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .verticalScroll(dstScroll)
    ) {
        // While recognised text waits for its translation nothing is hinted.
        val hint = when {
            // Priority: translated text, then missing permission, then an empty hint while
            // recognised text waits, then the source-language hint. The auto and plain hints are
            // used only when every earlier one is blank. Example: with no translation but
            // committed text "hello", the hint is "".
            translatedText.value.isNotBlank() -> null
            !micPermissionMissingText.isNullOrBlank() -> micPermissionMissingText
            committedSource.value.isNotBlank() || ephemeralSource.value.isNotBlank() -> ""
            micPleaseSpeakSourceText.isNotBlank() -> micPleaseSpeakSourceText
            micPleaseSpeakAutoText.isNotBlank() -> micPleaseSpeakAutoText
            else -> micPleaseSpeakText
        }
        // A null hint means there is a translation to show; any other hint, empty included, is
        // drawn in gray.
        if (hint == null) {
            Text(translatedText.value)
        } else {
            Text(hint, color = Color.Gray)
        }
    }
}

/** Speech-rate choices of the translated pane. */
@Composable
internal fun ColumnScope.TranslationScreenSpeedMenu(
    speechRate: MutableState<Double>,
    speechRateRef: AtomicReference<Double>,
    fromLang: MutableState<String>,
    toLang: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    user: UserPrefs.User?,
    speechRateMenuExpanded: MutableState<Boolean>,
) {
    // Each option closes the menu and sets both the state and the ref, so the next synthesized
    // segment uses the new rate. It then stores the pair with the rate and logs the choice.
    TranslationSpeechRates.OPTIONS.forEach { rate ->
        DropdownMenuItem(
            text = { Text(TranslationSpeechRates.label(rate)) },
            onClick = {
                speechRateMenuExpanded.value = false
                speechRate.value = rate
                speechRateRef.set(rate)
                persistSingleTranslationSettings(context, scope, fromLang, toLang, speechRate)
                logTranslationAnalytics(
                    scope, context, user, fromLang, toLang,
                    AnalyticsActions.Translation.TTS_PLAYBACK_SPEED_SELECT,
                    metadata = mapOf("rate" to rate.toString()),
                )
            },
        )
    }
}

/** Voice choices of the target language. */
@Composable
internal fun ColumnScope.TranslationScreenVoiceMenu(
    ttsVoices: List<TtsVoiceItem>,
    selectedVoiceId: TtsVoicePackRepository.ResolvedVoice?,
    scope: CoroutineScope,
    context: Context,
    voicePackLangKey: String,
    user: UserPrefs.User?,
    voiceMenuExpanded: MutableState<Boolean>,
) {
    // One item per voice. A voice is marked only when both its name and its provider match the
    // resolved voice.
    ttsVoices.forEach { voice ->
        val selected = selectedVoiceId?.voiceName == voice.voiceName && selectedVoiceId.provider == voice.provider
        DropdownMenuItem(
            text = { Text((if (selected) "✓ " else "") + TtsVoicePackRepository.displayName(context, voice)) },
            onClick = {
                voiceMenuExpanded.value = false
                scope.launch {
                    // The selection runs in a coroutine after the menu has closed. A failure is
                    // only logged, and the user sees nothing.
                    runCatching { logTtsVoiceSelection(context, voicePackLangKey, voice, user) }
                        .onFailure { Timber.tag(TAG).w(it, "selectVoice failed") }
                }
            },
        )
    }
}
