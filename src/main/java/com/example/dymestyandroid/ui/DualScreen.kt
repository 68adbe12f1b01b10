/*
 * Face-to-face translation ("dual" route). The phone lies between two people: the top half faces
 * the other person (its bubbles are turned 180°), the bottom half faces the user. One MicStreamer
 * carries both sides over one multi_translate socket: stream 1 is the other person
 * ("double_tone_translation_up", their language into the user's), stream 2 the user
 * ("double_tone_translation_down"). A side records while its button is on; what it says shows on
 * its own half, its translation on the other half and is spoken (to the glasses for the user, the
 * phone speaker for the other person). Translations the socket does not deliver in time, and the
 * partial text left when a side stops, are translated through /api/translate/v2.
 */
package com.example.dymestyandroid.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TranslateReq
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.data.tts.AutoTtsPcmClient
import com.example.dymestyandroid.data.tts.DualTtsPlaybackController
import com.example.dymestyandroid.data.tts.TranslationTtsRoute
import com.example.dymestyandroid.network.TranslationNetworkMonitor
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.TranslationNetworkBanner
import com.example.dymestyandroid.utils.AutoTtsPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Timber tag shared by every log line in this file.
 */
private const val DUAL_TAG = "DualScreen"

/**
 * Side identifiers passed to setRoute and startCaptureIfNeeded, and stored in pendingSide while
 * the permission dialog is open. startSide compares only against BUS_KEY_OPP, so any other value
 * starts the user's side.
 */
private const val BUS_KEY_OPP = "double_tone_translation_up"
private const val BUS_KEY_SELF = "double_tone_translation_down"
/**
 * Stream indexes carried by socket events. isOpponentStream treats only index 1 as the other
 * person, so any other index, including null, is handled as the user's side.
 */
private const val STREAM_OPP = 1
private const val STREAM_SELF = 2

/** A final transcript without its translation after this long is translated over REST. */
private const val TRANSLATION_FALLBACK_MS = 4_000L

/**
 * All session state is held in remembered state here. The top-level functions below receive the
 * same MutableState objects and lists and change them in place. This lets callbacks created once
 * inside remember, such as the streamer's text handler, keep working across recompositions.
 */
@Composable
fun DualScreen(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val userState = remember { mutableStateOf<UserPrefs.User?>(null) }
    // The user loads asynchronously and is null until then. In the meantime the socket connect and
    // REST translations send uid "0", because both use user?.id ?: 0L.
    LaunchedEffect(Unit) { userState.value = UserPrefs.loadUser(context) }

    // With nothing saved, the user's side defaults to en-US and the other person's side to
    // cmn-Hans-CN. Saved values go through canonicalTranslationLang, the same function applied to
    // picked codes, so both reach the rest of the screen in one form.
    val selfLang = remember {
        mutableStateOf(canonicalTranslationLang(LanguagePrefs.getSavedDualFromLanguage(context) ?: "en-US"))
    }
    val oppLang = remember {
        mutableStateOf(canonicalTranslationLang(LanguagePrefs.getSavedDualToLanguage(context) ?: "cmn-Hans-CN"))
    }
    // Incremented by every language pick. It is captured before each asynchronous translation and
    // passed on together with the live state, so the apply step can compare the version at start
    // with the current one.
    val languageVersion = remember { mutableStateOf(0L) }
    // topEntries holds the other person's half and bottomEntries the user's. Each list mixes its
    // own side's transcripts with translations of the opposite side.
    val topEntries = remember { mutableStateListOf<DualTranslationEntry>() }
    val bottomEntries = remember { mutableStateListOf<DualTranslationEntry>() }
    // Partial transcript of each side. Each non-final transcript replaces it rather than appending
    // to it, and it is cleared by a final transcript or when the side stops.
    val oppEphemeral = remember { mutableStateOf("") }
    val selfEphemeral = remember { mutableStateOf("") }
    // For each side, starting is true from the tap until the capture callback answers, or until
    // the start times out or is stopped. The session id is incremented by every start and stop, so
    // a wait loop or callback from an older start sees a different id and does nothing.
    val oppRecording = remember { mutableStateOf(false) }
    val oppStarting = remember { mutableStateOf(false) }
    val oppRecordingSessionId = remember { mutableStateOf(0L) }
    val selfRecording = remember { mutableStateOf(false) }
    val selfStarting = remember { mutableStateOf(false) }
    val selfRecordingSessionId = remember { mutableStateOf(0L) }
    // Mirrors the socket state reported through onWsStateMain.
    val isConnected = remember { mutableStateOf(false) }
    // While true, autoSpeakFinalTranslationRef submits nothing. DualScreenPlaybackMuteAction
    // receives this state.
    val isPlaybackMuted = remember { mutableStateOf(false) }
    val modeMenuExpanded = remember { mutableStateOf(false) }
    val selfMenuExpanded = remember { mutableStateOf(false) }
    val oppMenuExpanded = remember { mutableStateOf(false) }
    // -1 means nothing is saved yet. The first start stores the current notification volume, and
    // later starts keep it because only a negative value triggers a save. For example, with volume
    // 5 saved and then muted to 0, a second start still keeps 5 rather than 0, and each stop
    // restores 5.
    val originalNotificationVolume = remember { mutableStateOf(-1) }
    // One pending REST fallback job per segment key, or per source bubble id when there is no
    // segment key. It is a plain map, not snapshot state, so changes to it do not recompose.
    val translationFallbackJobs = remember { mutableMapOf<String, Job>() }
    // The two halves use different scroll state types, so
    // dualScreenContentScrollToTranslatedBubble takes both.
    val topListScrollState = rememberLazyListState()
    val bottomListScrollState = rememberScrollState()
    // Checked once, at first composition. After that, only the permission launcher's result
    // updates it.
    val hasMicPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    val autoTtsPlayer = remember { AutoTtsPlayer(context) }
    // synthesize prepares a PCM stream for the request text, with the language mapped through
    // TranslationTtsRoute.requestLanguageCode. play hands that stream to the single autoTtsPlayer,
    // stop clears the player, and failures are only logged with the segment key.
    val ttsController = remember {
        DualTtsPlaybackController<AutoTtsPcmClient.PcmStream>(scope).apply {
            synthesize = { request ->
                AutoTtsPcmClient.prepareSentence(
                    scope = scope,
                    text = request.text,
                    languageCode = TranslationTtsRoute.requestLanguageCode(request.language),
                )
            }
            // The first argument is ignored. Each play call takes a new generation number from
            // AutoTtsPcmClient.nextGeneration().
            play = { _, stream -> autoTtsPlayer.playStream(stream, AutoTtsPcmClient.nextGeneration()) }
            stop = { autoTtsPlayer.stopAndClear() }
            onError = { request, e -> Timber.tag(DUAL_TAG).w(e, "tts failed key=${request.segmentKey}") }
        }
    }
    // Collected here so that controller state changes recompose both halves, which receive it.
    val playbackState = ttsController.state.collectAsState()

    // Final translations are spoken: to the user's glasses, or from the phone speaker for the
    // other person. The slot is filled after the controller exists, as the fallback reads it.
    val autoSpeakFinalTranslationRef = remember {
        // A remembered one-element array whose element is replaced on every composition. The
        // streamer's text handler, created once, always calls the current lambda through it.
        arrayOf<(DualTranslationEntry, Boolean) -> Unit>({ _, _ -> })
    }
    autoSpeakFinalTranslationRef[0] = { entry, isOpponent ->
        if (!isPlaybackMuted.value) {
            // segmentKey and bubbleId are both the entry id, and the epoch is read from the
            // controller at the moment of submitting. The opponent flag picks BLUETOOTH_PREFERRED
            // for translations of the other person and SPEAKER for translations of the user.
            ttsController.submit(
                DualTtsPlaybackController.Request(
                    epoch = ttsController.epoch,
                    segmentKey = entry.id,
                    text = entry.text,
                    language = entry.lang,
                    output = if (isOpponent) {
                        DualTtsPlaybackController.Output.BLUETOOTH_PREFERRED
                    } else {
                        DualTtsPlaybackController.Output.SPEAKER
                    },
                    bubbleId = entry.id,
                )
            )
        }
    }

    // Created once per composition lifetime. Every raw socket message goes to
    // dualScreenHandleTextMessage together with the remembered lists and states.
    val streamer = remember {
        MicStreamer(
            wsBaseUrl = ApiConfig.WS_URL,
            scope = scope,
            onTextMain = { raw ->
                dualScreenHandleTextMessage(
                    raw, topEntries, bottomEntries, oppEphemeral, selfEphemeral, oppLang, selfLang,
                    languageVersion, translationFallbackJobs, autoSpeakFinalTranslationRef, scope,
                    topListScrollState, bottomListScrollState, userState,
                )
            },
            onWsStateMain = { connected -> isConnected.value = connected },
            onListeningMain = { listening -> Timber.tag(DUAL_TAG).d("listening=$listening") },
        )
    }
    // The monitor reads the streamer's queue size and pending audio duration only when it asks for
    // them.
    val networkMonitor = remember {
        TranslationNetworkMonitor(
            scope = scope,
            queueBytesProvider = { streamer.queueSize() },
            pendingAudioMsProvider = { streamer.pendingAudioMs() },
        )
    }
    val networkBanner = networkMonitor.bannerState.collectAsState()
    // These hooks are reassigned on every composition, outside remember, and wire the streamer and
    // the monitor both ways. The streamer reports produced audio, opened connections and rejected
    // sends, and it asks the monitor for its queued-audio and upload-rate estimates.
    streamer.onAudioFrameProduced = { bytes -> networkMonitor.onAudioProduced(bytes) }
    streamer.onConnectionOpened = { gen -> networkMonitor.notifyConnectionOpened(gen) }
    streamer.onSendRejected = { gen, intentional, reason -> networkMonitor.recordSendRejected(gen, intentional, reason) }
    streamer.queuedAudioMsProvider = { networkMonitor.estimatedQueuedAudioMs() }
    streamer.effectiveUploadKbpsProvider = { networkMonitor.estimatedEffectiveUploadKbps() }
    // Clears the recording and starting flags of both sides, so both buttons return to idle, and
    // shows a toast. Session ids and ephemeral text are left as they are.
    streamer.onWsUnexpectedDisconnectMain = {
        oppRecording.value = false
        selfRecording.value = false
        oppStarting.value = false
        selfStarting.value = false
        Toast.makeText(context, context.getString(R.string.network_connection_issue_message), Toast.LENGTH_SHORT).show()
    }

    // The side waiting on the microphone permission dialog.
    val pendingSide = remember { mutableStateOf<String?>(null) }
    // Maps a side to its own states. The other person records oppLang into selfLang, and the user
    // records selfLang into oppLang.
    val startSide: (String) -> Unit = { side ->
        startDualCapture(
            side == BUS_KEY_OPP, streamer, context, userState.value, audioManager, originalNotificationVolume,
            if (side == BUS_KEY_OPP) oppRecording else selfRecording,
            if (side == BUS_KEY_OPP) oppStarting else selfStarting,
            if (side == BUS_KEY_OPP) oppRecordingSessionId else selfRecordingSessionId,
            if (side == BUS_KEY_OPP) oppLang else selfLang,
            if (side == BUS_KEY_OPP) selfLang else oppLang,
            networkMonitor,
        )
    }
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasMicPermission.value = granted
        // Read and cleared before acting, so one permission result starts at most one side.
        val side = pendingSide.value
        pendingSide.value = null
        // A grant with no pending side does nothing. A denial only shows a toast.
        if (granted && side != null) {
            startSide(side)
        } else if (!granted) {
            Toast.makeText(context, context.getString(R.string.permission_mic_missing), Toast.LENGTH_SHORT).show()
        }
    }

    // A side's button stops that side (its partial text is finished and translated), or stops the
    // other side and starts this one.
    val onSideButton: (Boolean) -> Unit = { isOpponent ->
        val recording = if (isOpponent) oppRecording else selfRecording
        val starting = if (isOpponent) oppStarting else selfStarting
        if (recording.value || starting.value) {
            // The tapped side is already recording or starting, so this tap only stops it.
            stopDualSide(
                isOpponent, streamer, context, audioManager, originalNotificationVolume, topEntries, bottomEntries,
                oppEphemeral, selfEphemeral, oppLang, selfLang, languageVersion, oppRecordingSessionId,
                oppRecording, oppStarting, selfRecordingSessionId, selfRecording, selfStarting, scope,
                topListScrollState, bottomListScrollState, userState,
            )
        } else {
            // Only one side records at a time. Before this side starts, the other side is stopped
            // through stopDualSide, which also finishes its partial text.
            if (isOpponent && (selfRecording.value || selfStarting.value)) {
                stopDualSide(
                    false, streamer, context, audioManager, originalNotificationVolume, topEntries, bottomEntries,
                    oppEphemeral, selfEphemeral, oppLang, selfLang, languageVersion, oppRecordingSessionId,
                    oppRecording, oppStarting, selfRecordingSessionId, selfRecording, selfStarting, scope,
                    topListScrollState, bottomListScrollState, userState,
                )
            }
            if (!isOpponent && (oppRecording.value || oppStarting.value)) {
                stopDualSide(
                    true, streamer, context, audioManager, originalNotificationVolume, topEntries, bottomEntries,
                    oppEphemeral, selfEphemeral, oppLang, selfLang, languageVersion, oppRecordingSessionId,
                    oppRecording, oppStarting, selfRecordingSessionId, selfRecording, selfStarting, scope,
                    topListScrollState, bottomListScrollState, userState,
                )
            }
            // Without permission, the side is remembered and the system dialog opens. The launcher
            // callback starts the side only if permission is granted.
            val side = if (isOpponent) BUS_KEY_OPP else BUS_KEY_SELF
            if (hasMicPermission.value) {
                startSide(side)
            } else {
                pendingSide.value = side
                requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    // A new language pair ends both sides; results of the old pair are dropped by version.
    val onLanguagePicked: (Boolean, String) -> Unit = { isOpponent, code ->
        val canon = canonicalTranslationLang(code)
        if (isOpponent) {
            // Saved so the next visit restores the pair.
            oppLang.value = canon
            LanguagePrefs.saveDualToLanguage(context, canon)
        } else {
            selfLang.value = canon
            LanguagePrefs.saveDualFromLanguage(context, canon)
        }
        languageVersion.value = languageVersion.value + 1
        if (oppRecording.value || oppStarting.value) stopOppCapture(streamer, context, oppRecordingSessionId, oppRecording, oppStarting, audioManager, originalNotificationVolume)
        if (selfRecording.value || selfStarting.value) stopSelfCapture(streamer, context, selfRecordingSessionId, selfRecording, selfStarting, audioManager, originalNotificationVolume)
        // The socket's streams carry the old pair, so the next start opens a new connection.
        streamer.disconnect("lang_change", "DualScreen")
    }

    // Logs entering the page with action_type 0, then prewarms Bluetooth SCO. userState.value is
    // read when this effect runs and may still be null.
    LaunchedEffect(Unit) {
        dualScreenContentLogDualTranslation(scope, context, userState.value, AnalyticsActions.ENTER_PAGE, 0)
        streamer.prewarmBluetoothSco(context)
    }
    // Keyed on the remembered monitor, so it starts once. The returned DualScreenNetworkDisposable
    // is disposed when this effect leaves composition.
    DisposableEffect(networkMonitor) {
        networkMonitor.start()
        networkMonitor.notifySessionActive(true)
        DualScreenNetworkDisposable(networkMonitor)
    }
    // The cleanup receives the fallback jobs, TTS objects, streamer, scope and saved volume.
    // userState.value is read only once, when the effect starts.
    DisposableEffect(Unit) {
        DualScreenContentOnDispose(
            translationFallbackJobs, ttsController, autoTtsPlayer, streamer, context, this, scope,
            userState.value, audioManager, originalNotificationVolume,
        )
    }

    // Header, network banner, the other person's half, the control row, and the user's half. The
    // two weight(1f) boxes split the leftover height equally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DualScreenModeMenu returns a callable that is invoked here straight away.
            DualScreenModeMenu(modeMenuExpanded, navController)()
            Row(verticalAlignment = Alignment.CenterVertically) {
                DualScreenPlaybackMuteAction(ttsController, autoTtsPlayer, isPlaybackMuted)
            }
        }
        TranslationNetworkBanner(
            state = networkBanner.value,
            onDismiss = { networkMonitor.dismiss() },
            onAutoDismissWeak = { networkMonitor.autoDismissWeak() },
        )
        // The other person's half.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // A new TopListContent holder is built on every composition, and its invoke draws the
            // top half.
            with(
                TopListContent(
                    topListScrollState, playbackState, streamer, context, audioManager, ttsController, oppLang,
                    topEntries, oppRecording, oppRecordingSessionId, oppStarting, originalNotificationVolume,
                    selfRecording, selfRecordingSessionId, selfStarting, oppEphemeral,
                )
            ) { invoke() }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Language chip of the user's side. Its menu lists every translation code except
            // "auto", and "more" opens language_select with side=dual_self.
            LanguageChip(
                translationLangLabel(context, selfLang.value),
                selfMenuExpanded.value,
                { selfMenuExpanded.value = it },
                0,
            ) {
                LanguageChipMenuContent(
                    items = translationLanguageCodes.filter { it != "auto" }.map { it to translationLangLabel(context, it) },
                    onExpandChange = { selfMenuExpanded.value = it },
                    moreClick = { navController.navigate("language_select?side=dual_self") },
                    onPick = { code, _ -> onLanguagePicked(false, code) },
                )
            }
            // The semantics label names this button for accessibility services. A tap runs
            // onSideButton for the user's side.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .semantics { contentDescription = "self_record" }
                    .clickable { onSideButton(false) }
            ) { DualScreenSelfRecordIcon(selfRecording, selfStarting)() }
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .semantics { contentDescription = "opp_record" }
                    .clickable { onSideButton(true) }
            ) { OppRecordIcon(oppRecording, oppStarting)() }
            // Language chip of the other person's side. Its "more" option opens language_select
            // with side=dual_opp.
            LanguageChip(
                translationLangLabel(context, oppLang.value),
                oppMenuExpanded.value,
                { oppMenuExpanded.value = it },
                0,
            ) {
                LanguageChipMenuContent(
                    items = translationLanguageCodes.filter { it != "auto" }.map { it to translationLangLabel(context, it) },
                    onExpandChange = { oppMenuExpanded.value = it },
                    moreClick = { navController.navigate("language_select?side=dual_opp") },
                    onPick = { code, _ -> onLanguagePicked(true, code) },
                )
            }
        }
        // The user's half.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Draws the user's half through a holder that, like the top one, is rebuilt on every
            // composition.
            with(
                DualScreenBottomListContent(
                    bottomListScrollState, bottomEntries, streamer, context, audioManager, ttsController,
                    playbackState, oppRecording, oppRecordingSessionId, oppStarting, originalNotificationVolume,
                    selfRecording, selfRecordingSessionId, selfStarting, selfEphemeral, selfLang,
                )
            ) { invoke() }
        }
    }
}

/** One bubble: what a side said (light) or a translation (tinted); partial text is grey. */
@Composable
internal fun MessageBubble(
    message: DualTranslationEntry,
    isSpeaking: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Speaking takes priority over the translated tint, which takes priority over white. For
    // example, a translation that is being spoken is drawn in D6E4FF.
    val background = when {
        isSpeaking -> Color(0xFFD6E4FF)
        message.translated -> Color(0xFFE8EEFF)
        else -> Color.White
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    ) {
        // Bubbles are capped at 320 dp. Because the background comes before the click modifier and
        // the padding, the inner padding is both tinted and tappable. A bubble is clickable only
        // when onClick is given.
        Text(
            text = message.text,
            color = if (message.isFinal) Color(0xFF1A1A1A) else Color.Gray,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(background, RoundedCornerShape(14.dp))
                .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * scope_active is "false" only when the scope has a Job that is no longer active. A scope without
 * a Job reports "true".
 */
internal fun dualScreenContentLogDualTranslation(
    scope: CoroutineScope,
    context: Context,
    user: UserPrefs.User?,
    action: String,
    actionType: Int,
) {
    EventLogger.log(
        context,
        uid = user?.id,
        module = "translation",
        action = action,
        page = AnalyticsActions.Translation.PAGE_DUAL,
        ext = mapOf("action_type" to actionType.toString(), "scope_active" to (scope.coroutineContext[Job]?.isActive ?: true).toString()),
    )
}

/** Brings the newest bubble of the half that just got a translation into view. */
internal fun dualScreenContentScrollToTranslatedBubble(
    scope: CoroutineScope,
    topListScrollState: LazyListState,
    bottomListScrollState: ScrollState,
    toTop: Boolean,
    reason: String,
) {
    // Each call launches its own coroutine, so the suspending scroll animation runs outside the
    // caller.
    scope.launch {
        Timber.tag(DUAL_TAG).d("scroll reason=$reason top=$toTop")
        if (toTop) {
            // The top list is reversed, so index 0 is its newest bubble.
            topListScrollState.animateScrollToItem(0)
        } else {
            // maxValue is the furthest scroll offset, which brings the bottom end of the column
            // into view.
            bottomListScrollState.animateScrollTo(bottomListScrollState.maxValue)
        }
    }
}

/**
 * Stops the other person's side with the label "opp" in the log.
 */
internal fun stopOppCapture(
    streamer: MicStreamer,
    context: Context,
    oppRecordingSessionId: MutableState<Long>,
    oppRecording: MutableState<Boolean>,
    oppStarting: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolume: MutableState<Int>,
) = stopDualCapture(streamer, context, oppRecordingSessionId, oppRecording, oppStarting, audioManager, originalNotificationVolume, "opp")

/**
 * Stops the user's side with the label "self" in the log.
 */
internal fun stopSelfCapture(
    streamer: MicStreamer,
    context: Context,
    selfRecordingSessionId: MutableState<Long>,
    selfRecording: MutableState<Boolean>,
    selfStarting: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolume: MutableState<Int>,
) = stopDualCapture(streamer, context, selfRecordingSessionId, selfRecording, selfStarting, audioManager, originalNotificationVolume, "self")

/**
 * Stops the microphone (SCO stays warm for the next side), invalidates a start still in flight
 * and gives the notification volume back.
 */
private fun stopDualCapture(
    streamer: MicStreamer,
    context: Context,
    sessionId: MutableState<Long>,
    recording: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    audioManager: AudioManager,
    originalNotificationVolume: MutableState<Int>,
    side: String,
) {
    // Bumping the id ends the wait loop of any start still in flight and makes its capture
    // callback ignore the result.
    sessionId.value = sessionId.value + 1
    recording.value = false
    starting.value = false
    streamer.stopCapture(context = null)
    // The SCO action runs on the IO dispatcher inside the streamer's scope.
    streamer.scope.launch(Dispatchers.IO) { ReleaseDualScreenScoAction(false, streamer, context).run() }
    // The volume is restored only when it was saved, and the saved value stays stored for later
    // starts. Any exception from setStreamVolume is swallowed.
    if (originalNotificationVolume.value >= 0) {
        runCatching {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalNotificationVolume.value, 0)
        }
    }
    Timber.tag(DUAL_TAG).i("capture stopped side=$side")
}

/**
 * Connects when needed, routes the microphone to the side's stream and starts it; notification
 * sounds are muted while a side records.
 */
private fun startDualCapture(
    isOpponent: Boolean,
    streamer: MicStreamer,
    context: Context,
    user: UserPrefs.User?,
    audioManager: AudioManager,
    originalNotificationVolume: MutableState<Int>,
    recording: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    sessionId: MutableState<Long>,
    sourceLang: MutableState<String>,
    targetLang: MutableState<String>,
    networkMonitor: TranslationNetworkMonitor,
) {
    val busKey = if (isOpponent) BUS_KEY_OPP else BUS_KEY_SELF
    // The new id is claimed before anything else, so any older start in flight sees a mismatch.
    val startId = sessionId.value + 1
    sessionId.value = startId
    starting.value = true
    // Connects only when the socket is neither connected nor connecting, sending uid "0" if the
    // user is unknown.
    if (!streamer.isConnected() && !streamer.isConnecting) {
        streamer.connect((user?.id ?: 0L).toString(), context)
    }
    if (originalNotificationVolume.value < 0) {
        originalNotificationVolume.value = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
    }
    // Notification sounds are silenced. A failure to change the volume is ignored.
    runCatching { audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0) }
    streamer.setRoute(busKey, sourceLang.value, targetLang.value)
    streamer.scope.launch {
        // The capture needs the socket; the connect above is waited for a while.
        var waited = 0L
        // Polls every 100 ms for up to 10,000 ms, so at most 100 checks. It leaves early once
        // connected, or when a stop or a newer start changes the session id.
        while (!streamer.isConnected() && waited < 10_000L && sessionId.value == startId) {
            delay(100)
            waited += 100
        }
        // Superseded by a stop or a newer start, which now owns the flags, so nothing is changed
        // here.
        if (sessionId.value != startId) return@launch
        // Timed out without a connection. starting is cleared, recording stays false, and a toast
        // is shown.
        if (!streamer.isConnected()) {
            starting.value = false
            Toast.makeText(context, context.getString(R.string.network_connection_issue_message), Toast.LENGTH_SHORT).show()
            return@launch
        }
        networkMonitor.notifySessionActive(true)
        // A late callback from a superseded start is dropped. Otherwise starting ends and
        // recording takes the success flag.
        streamer.startCaptureIfNeeded(busKey, sourceLang.value, targetLang.value, context) { ok ->
            if (sessionId.value != startId) return@startCaptureIfNeeded
            starting.value = false
            recording.value = ok
        }
    }
}

/**
 * Stops one side and finishes its partial text: it becomes a final bubble on its half, is
 * translated over REST and the translation lands on the other half (unless the language pair
 * changed meanwhile).
 */
private fun stopDualSide(
    isOpponent: Boolean,
    streamer: MicStreamer,
    context: Context,
    audioManager: AudioManager,
    originalNotificationVolume: MutableState<Int>,
    topEntries: SnapshotStateList<DualTranslationEntry>,
    bottomEntries: SnapshotStateList<DualTranslationEntry>,
    oppEphemeral: MutableState<String>,
    selfEphemeral: MutableState<String>,
    oppLang: MutableState<String>,
    selfLang: MutableState<String>,
    languageVersion: MutableState<Long>,
    oppRecordingSessionId: MutableState<Long>,
    oppRecording: MutableState<Boolean>,
    oppStarting: MutableState<Boolean>,
    selfRecordingSessionId: MutableState<Long>,
    selfRecording: MutableState<Boolean>,
    selfStarting: MutableState<Boolean>,
    scope: CoroutineScope,
    topListScrollState: LazyListState,
    bottomListScrollState: ScrollState,
    userState: MutableState<UserPrefs.User?>,
) {
    if (isOpponent) {
        stopOppCapture(streamer, context, oppRecordingSessionId, oppRecording, oppStarting, audioManager, originalNotificationVolume)
    } else {
        stopSelfCapture(streamer, context, selfRecordingSessionId, selfRecording, selfStarting, audioManager, originalNotificationVolume)
    }
    val ephemeral = if (isOpponent) oppEphemeral else selfEphemeral
    // Blank partial text means the side is only stopped, and no bubble is added.
    val text = ephemeral.value.trim()
    if (text.isEmpty()) return
    ephemeral.value = ""
    val sourceList = if (isOpponent) topEntries else bottomEntries
    val sourceLang = if (isOpponent) oppLang.value else selfLang.value
    val targetLang = if (isOpponent) selfLang.value else oppLang.value
    // The pending bubble is held in a Ref so the apply step can locate or replace it once the
    // translation arrives.
    val pending = Ref.ObjectRef<DualTranslationEntry>()
    pending.element = DualTranslationEntry(
        text = text,
        lang = sourceLang,
        translated = false,
        streamIndex = if (isOpponent) STREAM_OPP else STREAM_SELF,
    )
    sourceList.add(pending.element)
    // The language version is captured before the REST call, so the apply step can compare it with
    // the version at the time the result arrives.
    val langVersion = languageVersion.value
    scope.launch {
        // A failed or empty translation becomes "" and is still handed to the apply step.
        val translated = dualTranslate(text, sourceLang, targetLang, userState.value).orEmpty()
        if (isOpponent) {
            // The target language handed to the apply step is read after the request finishes. The
            // request itself used the one captured before it.
            applyOppFlushTranslation(langVersion, topEntries, translated, bottomEntries, selfLang.value, pending, languageVersion, scope, topListScrollState, bottomListScrollState)
        } else {
            applySelfFlushTranslation(langVersion, bottomEntries, translated, topEntries, oppLang.value, pending, languageVersion, scope, topListScrollState, bottomListScrollState)
        }
    }
}

/**
 * Runs on the IO dispatcher. Returns null when the response carries no data, or when the call
 * throws, in which case the error is logged.
 */
private suspend fun dualTranslate(text: String, source: String, target: String, user: UserPrefs.User?): String? =
    runCatching {
        withContext(Dispatchers.IO) {
            ApiProvider.service.translate(
                TranslateReq(text = text, source = source, target = target, uid = (user?.id ?: 0L).toString(), mode = "dual")
            ).data?.translated
        }
    }.onFailure { Timber.tag(DUAL_TAG).w(it, "translate failed") }.getOrNull()

/**
 * Applies one socket event of the dual session: partial text to the side's ephemeral line, a final
 * transcript as the side's bubble, a translation as a bubble on the other half (spoken), and a
 * REST translation when the socket's does not come in time.
 */
private fun dualScreenHandleTextMessage(
    raw: String,
    topEntries: SnapshotStateList<DualTranslationEntry>,
    bottomEntries: SnapshotStateList<DualTranslationEntry>,
    oppEphemeral: MutableState<String>,
    selfEphemeral: MutableState<String>,
    oppLang: MutableState<String>,
    selfLang: MutableState<String>,
    languageVersion: MutableState<Long>,
    translationFallbackJobs: MutableMap<String, Job>,
    autoSpeakFinalTranslationRef: Array<(DualTranslationEntry, Boolean) -> Unit>,
    scope: CoroutineScope,
    topListScrollState: LazyListState,
    bottomListScrollState: ScrollState,
    userState: MutableState<UserPrefs.User?>,
) {
    // Messages that do not parse as a translation event are ignored.
    val event = parseTranslationWsEvent(raw) ?: return
    fun isOpponentStream(streamIndex: Int?) = streamIndex == STREAM_OPP
    // Cancels the pending fallback for the segment and puts the translation on the opposite half
    // in the other side's language. If the upsert returns null, nothing is scrolled or spoken.
    fun applyTranslation(streamIndex: Int?, segmentId: String?, translated: String, sourceId: String?) {
        val isOpponent = isOpponentStream(streamIndex)
        val key = RealtimeTranslationWsProtocol.buildSegmentKey(streamIndex, segmentId)
        key?.let { translationFallbackJobs.remove(it)?.cancel() }
        val target = if (isOpponent) bottomEntries else topEntries
        val entry = dualUpsertTranslationEntry(
            target, translated, if (isOpponent) selfLang.value else oppLang.value, streamIndex,
            segmentId, isFinal = true, sourceId = sourceId,
        ) ?: return
        // A translation of the other person lands on the user's half, so it scrolls the bottom
        // list, and the reverse for the user's translations.
        dualScreenContentScrollToTranslatedBubble(
            scope, topListScrollState, bottomListScrollState, !isOpponent,
            if (isOpponent) "opp_translation" else "self_translation",
        )
        autoSpeakFinalTranslationRef[0](entry, isOpponent)
    }
    when (event) {
        is TranslationWsEvent.Transcript -> {
            val isOpponent = isOpponentStream(event.streamIndex)
            val ephemeral = if (isOpponent) oppEphemeral else selfEphemeral
            // A partial transcript replaces the side's ephemeral line and creates no bubble.
            if (!event.isFinal) {
                ephemeral.value = normalizeWsTextPreserveNewlines(event.text)
                return
            }
            ephemeral.value = ""
            val text = normalizeWsTextPreserveNewlines(event.text)
            // A blank final transcript only clears the ephemeral line.
            if (text.isBlank()) return
            val sourceList = if (isOpponent) topEntries else bottomEntries
            val sourceLang = if (isOpponent) oppLang.value else selfLang.value
            // When a matching bubble exists it is replaced and keeps its id, so translations that
            // refer to it by sourceId stay linked. Otherwise the bubble gets a new random id.
            val idx = dualFindReplaceableSourceIndex(sourceList, event.streamIndex, text, event.segmentId)
            val source = DualTranslationEntry(
                text = text,
                lang = sourceLang,
                translated = false,
                streamIndex = event.streamIndex,
                segmentId = event.segmentId,
                isFinal = true,
                id = idx?.let { sourceList[it].id } ?: java.util.UUID.randomUUID().toString(),
            )
            if (idx != null) sourceList[idx] = source else sourceList.add(source)
            dualScreenContentScrollToTranslatedBubble(
                scope, topListScrollState, bottomListScrollState, isOpponent,
                if (isOpponent) "opp_source" else "self_source",
            )
            // The translation came with the final transcript, so it is applied at once and no
            // fallback is scheduled.
            if (event.translatedText.isNotBlank()) {
                applyTranslation(event.streamIndex, event.segmentId, event.translatedText, source.id)
                return
            }
            // No translation yet: wait for translation_update, then translate it ourselves.
            val key = RealtimeTranslationWsProtocol.buildSegmentKey(event.streamIndex, event.segmentId) ?: source.id
            val langVersionAtStart = languageVersion.value
            // Cancels any earlier job for the same key, so at most one waits per segment.
            translationFallbackJobs.remove(key)?.cancel()
            translationFallbackJobs[key] = scope.launch {
                // Cancelling the job during this 4,000 ms delay stops it before any REST call is
                // made.
                delay(TRANSLATION_FALLBACK_MS)
                val target = if (isOpponent) selfLang.value else oppLang.value
                val tr = dualTranslate(text, sourceLang, target, userState.value).orEmpty()
                // The job removes its own entry once the REST call returns, before applying the
                // result.
                translationFallbackJobs.remove(key)
                runTranslationFallback(
                    langVersionAtStart,
                    if (isOpponent) bottomEntries else topEntries,
                    tr, key, isOpponent, bottomEntries, topEntries, event.streamIndex, event.segmentId, source.id,
                    autoSpeakFinalTranslationRef, languageVersion, selfLang, oppLang, scope, topListScrollState,
                    bottomListScrollState,
                )
            }
        }
        is TranslationWsEvent.TranslationUpdate -> {
            // Looks for the newest untranslated bubble on the speaker's own half with the same
            // segment key. sourceId stays null when no such bubble exists.
            val sourceList = if (isOpponentStream(event.streamIndex)) topEntries else bottomEntries
            val sourceKey = RealtimeTranslationWsProtocol.buildSegmentKey(event.streamIndex, event.segmentId)
            val sourceId = sourceList.lastOrNull { !it.translated && dualEntrySegmentKey(it) == sourceKey }?.id
            applyTranslation(event.streamIndex, event.segmentId, event.translatedText, sourceId)
        }
        is TranslationWsEvent.Failed -> Timber.tag(DUAL_TAG).w("socket reported failure: ${event.error}")
    }
}
