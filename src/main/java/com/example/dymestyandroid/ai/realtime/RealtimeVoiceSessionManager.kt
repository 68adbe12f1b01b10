/*
 * The one realtime voice session of the process (assistant call page, system assistant overlay,
 * chat page voice switch). A session runs in two steps: preCreateSession creates it on the server
 * (POST /v2/ai/voice/session/create) while the RTC engine and the voice-control WebSocket are
 * prepared, and joinPreparedSession joins the RTC channel and binds the control channel. Downlink
 * events arrive on the control channel (or the RTC data stream), go through the event pipeline
 * (dedup, part assembly, sequencing), are parsed into VoiceUiEvents and reduced by VoiceUiReducer;
 * the reducer's effects are run here. end() tears everything down and reports the end to the
 * server. Every RTC and control callback is bound to the session attempt that registered it, so a
 * callback of an earlier attempt is dropped (see the *IfCurrent pieces beside this file).
 */
package com.example.dymestyandroid.ai.realtime

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.api.RealtimeVoiceControlInfo
import com.example.dymestyandroid.api.RealtimeVoiceRtcInfo
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.assistant.AssistantConnectingSfxGate
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.assistant.location.AssistantLocationUserDecision
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.shouldResumeAfterLocationUpdate
import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot
import com.example.dymestyandroid.audio.AssistantRtcAudioRoutePin
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.logging.CallLaunchTimeline
import io.agora.rtc2.Constants
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Keeps one process-wide voice session and runs its work on a main-thread coroutine scope,
 * publishing its state as flows. Each start bumps a session attempt counter and resets the
 * per-session flags. Timers, listeners and suspended steps capture that number and give up once it
 * differs, so a teardown orphans all pending work just by incrementing it. dispatchNow reduces
 * each event into a new VoiceUiState, then runs the returned effects against the RTC facade, the
 * control channel, timers and the location and calendar flows. Playback readiness and agent muting
 * are recomputed from shared route, sound-gate and mute flags whenever one of them changes.
 */
class RealtimeVoiceSessionManager private constructor(internal val context: Context) {

    companion object {
        private const val TAG = "VoiceRtc"
        /**
         * Preferences file that holds only the app id of the last created session.
         */
        private const val PREFS = "realtime_voice_session"
        /**
         * Written after each successful create. The next preCreateSession reads it to initialize
         * the RTC engine before the server answers; a blank or missing value skips that early
         * start.
         */
        private const val KEY_LAST_APP_ID = "last_agora_app_id"
        /** Refresh the RTC token this long before it expires. */
        private const val TOKEN_REFRESH_LEAD_MS = 60_000L
        /**
         * Floor for the refresh delay: a token that expires sooner than the lead time from now, or
         * has already expired, is still refreshed no earlier than five seconds later.
         */
        private const val TOKEN_REFRESH_MIN_DELAY_MS = 5_000L
        /** No agent progress for this long after the user spoke counts as a response timeout. */
        private const val REPLY_WATCH_MS = 25_000L
        /** conversation_end expected this long after the server announced the end. */
        private const val SERVER_END_FALLBACK_MS = 8_000L
        /** Longest wait for the agent's farewell to finish playing before hanging up. */
        private const val FAREWELL_MAX_WAIT_MS = 6_000L
        /**
         * How long SCO must stay on after ensureHfpSettle starts before the glasses' HFP route
         * counts as settled.
         */
        private const val HFP_SETTLE_MS = 600L
        /**
         * Wait between replay requests for one sequence hole. When it passes, noteControlGap runs
         * again if the pipeline still reports a hole.
         */
        private const val CONTROL_GAP_RETRY_MS = 1_500L
        /**
         * Replay requests sent for one hole before noteControlGap falls back to a full resubscribe
         * from the pipeline's cursor.
         */
        private const val CONTROL_GAP_MAX_RETRIES = 5
        /**
         * Tick of the polling loop in bindPlaybackCompletion that sends progress and completion
         * reports.
         */
        private const val PLAYBACK_POLL_MS = 100L
        /** Local mic volume (0..255) above which a VAD hit counts as speaking. */
        private const val MIC_SPEAKING_VOLUME = 20

        /**
         * Double-checked locking: the volatile read skips the lock once the manager exists, and
         * the second check inside the lock stops two threads from each creating one.
         */
        @Volatile
        private var instance: RealtimeVoiceSessionManager? = null

        /**
         * Keeps only the application context, so an Activity passed in is not retained by this
         * process-wide object.
         */
        fun getInstance(context: Context): RealtimeVoiceSessionManager =
            instance ?: synchronized(this) {
                instance ?: RealtimeVoiceSessionManager(context.applicationContext).also { instance = it }
            }

        /** The manager if anything has created it yet; never creates one. */
        fun peekInstance(): RealtimeVoiceSessionManager? = instance
    }

    /** All session work runs here, one step at a time on the main thread. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Opened on first use, which is the first preCreateSession, rather than when the manager is
     * built.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    // ── public state ──────────────────────────────────────────────────────────
    internal val _state = MutableStateFlow(AIConvState.IDLE)
    val state: StateFlow<AIConvState> = _state.asStateFlow()

    private val _uiState = MutableStateFlow(VoiceUiState())
    val uiState: StateFlow<VoiceUiState> = _uiState.asStateFlow()

    /**
     * Mirror of uiState.messages, written only by setUiState.
     */
    private val _messages = MutableStateFlow<List<AIConvMessage>>(emptyList())
    val messages: StateFlow<List<AIConvMessage>> = _messages.asStateFlow()

    /** User mute of the agent's voice. */
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    /** Local microphone level, 0..1. */
    private val _localMicLevel = MutableStateFlow(0f)
    val localMicLevel: StateFlow<Float> = _localMicLevel.asStateFlow()

    /**
     * Whether the user's microphone frames are sent. joinPreparedSession reads it to mute record
     * frames from the first moment, and onLocalAudioVolume ignores levels while it is false.
     */
    private val _userMicCaptureEnabled = MutableStateFlow(true)
    val userMicCaptureEnabled: StateFlow<Boolean> = _userMicCaptureEnabled.asStateFlow()

    /**
     * Mirror of uiState.isAgentTextPending, written by setUiState.
     */
    private val _isAgentTextPending = MutableStateFlow(false)
    val isAgentTextPending: StateFlow<Boolean> = _isAgentTextPending.asStateFlow()

    /**
     * Mirror of uiState.toolProgressText, written by setUiState.
     */
    private val _toolProgress = MutableStateFlow<String?>(null)
    val toolProgress: StateFlow<String?> = _toolProgress.asStateFlow()

    /** Server output mode of the session: "audio" or "text". */
    private val _outputMode = MutableStateFlow("audio")
    /**
     * Stays "text" for a text-only request even when the server names another mode. The UI state
     * uses "text_only" for the same case, and the readiness and mute checks test that value.
     */
    val outputModeFlow: StateFlow<String> = _outputMode.asStateFlow()

    /**
     * Tells pages that the agent, not the user, ended the call. It is emitted with tryEmit just
     * before the teardown and has no replay, so a page that is not collecting at that moment
     * misses it.
     */
    private val _sessionEndedByAgentEndCall = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionEndedByAgentEndCall: SharedFlow<Unit> = _sessionEndedByAgentEndCall.asSharedFlow()

    /**
     * Asks a page to show the location permission prompt. runEffect emits with tryEmit and
     * runVoiceLocationFlow with emit; the one-slot buffer lets tryEmit succeed without waiting for
     * a slow collector.
     */
    internal val _locationPermissionRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val locationPermissionRequests: SharedFlow<Unit> = _locationPermissionRequests.asSharedFlow()

    // ── session identity ──────────────────────────────────────────────────────
    @Volatile internal var sessionAttempt: Long = 0L
    /**
     * Server session id. It is set only after a create returns a non-blank id and is cleared by
     * teardown or failAttempt; most uplink senders, timers and flows return early while it is
     * null.
     */
    @Volatile internal var sessionId: String? = null
    /**
     * Engine facade of the current attempt, built in preCreateSession or, if missing, in
     * joinPreparedSession. releaseRtc nulls it before releasing, so later calls through rtc?.
     * become no-ops.
     */
    @Volatile internal var rtc: AgoraRtcEngineFacade? = null
    /**
     * Control socket of the current attempt. It is created and prepared before the server session
     * exists, bound in joinPreparedSession, and stopped and nulled by teardown or failAttempt.
     */
    @Volatile internal var controlChannel: VoiceControlChannel? = null
    /**
     * Dedups, assembles and orders downlink events. It is reset at each start and teardown, and
     * its last generation and last applied sequence form the cursor handed to the control channel.
     */
    internal val eventPipeline = RealtimeVoiceEventPipeline()
    /**
     * Whether the control socket is usable. It gates event acks and, together with
     * controlConfigured, the reconnect UI reconciliation.
     */
    @Volatile internal var controlReady: Boolean = false
    /**
     * True when the create response named a control ws path; reconnect reconciliation then also
     * waits for controlReady.
     */
    @Volatile internal var controlConfigured: Boolean = false

    /**
     * RTC and control details from the create response, held between preCreateSession and
     * joinPreparedSession. A token refresh writes the new token into preparedRtc so a later join
     * uses it.
     */
    private var preparedRtc: RealtimeVoiceRtcInfo? = null
    private var preparedControl: RealtimeVoiceControlInfo? = null
    /** The session whose RTC channel joinPreparedSession has joined (a second call is a no-op). */
    private var joinedSessionId: String? = null
    /**
     * Inputs of the last create, replayed by recreateSession; aiChatSessionId is stored already
     * trimmed, or null when blank.
     */
    private var lastCreateArgs: CreateArgs? = null
    /**
     * Elapsed-realtime start of the last create and the base of sessionDurationMs; it stays 0
     * until the first create.
     */
    private var sessionStartedElapsed: Long = 0L

    // ── playback readiness ────────────────────────────────────────────────────
    @Volatile internal var pendingPlaybackReady: Boolean = false
    /**
     * Set once client_playback_ready has been sent for this attempt. beginAttempt and
     * recoverAfterRtcLinkRestored clear it so readiness is offered again.
     */
    @Volatile internal var playbackReadySent: Boolean = false
    /**
     * Null until known. The server capability effect sets and locks the value; otherwise a sent
     * playback_ready assumes true.
     */
    @Volatile internal var playbackCompletionAckOffered: Boolean? = null
    @Volatile internal var playbackCompletionAckCapabilityLocked: Boolean = false
    @Volatile private var firstAudioPlayedSent = false
    @Volatile private var firstRemoteFrameSeen = false
    @Volatile private var localPlaybackStopped = false
    /**
     * Last decision of applyRemoteAgentMutePolicy, null until the first one. It is used only to
     * report flips and as the hear value of diagnostics.
     */
    @Volatile private var lastHear: Boolean? = null
    @Volatile private var lastLocalSpeaking = false
    /**
     * Glasses presence as last reported by onGlassesConnectionChanged. It feeds the route and
     * readiness policies and, unlike most flags here, is not reset per attempt.
     */
    @Volatile private var glassesConnected = false
    /**
     * Set by ensureHfpSettle after SCO stayed up; cleared when the glasses disconnect or a new
     * attempt starts.
     */
    @Volatile internal var hfpRouteSettled: Boolean = false
    @Volatile internal var glassesRouteHealNeeded: Boolean = false
    /**
     * Focus request held from preAcquirePlaybackAudioFocus until abandonPlaybackFocus. A non-null
     * value means focus was already requested, so a second request is skipped.
     */
    private var playbackFocusRequest: AudioFocusRequest? = null

    // ── location ──────────────────────────────────────────────────────────────
    @Volatile internal var pendingVoiceLocationRequestId: String? = null
    @Volatile internal var pendingVoiceLocationTurnId: String? = null
    @Volatile private var pendingVoiceLocationContextId: String? = null
    /**
     * Bumped by every new location request and every clear. Flows carry the value they started
     * with and drop their result once it differs.
     */
    @Volatile internal var voiceLocationFlowGeneration: Long = 0L
    /**
     * Pending screen-off decline of the current location flow, cancelled whenever the flow moves
     * on or is cleared.
     */
    private var locationScreenOffJob: Job? = null

    // ── ending ────────────────────────────────────────────────────────────────
    @Volatile internal var userInitiatedEnd: Boolean = false
    /**
     * Claimed by teardown with compareAndSet so only one teardown runs at a time. While it is set,
     * setUiState leaves the connection state alone and awaitIdle keeps waiting.
     */
    internal val endingInFlight = AtomicBoolean(false)
    /**
     * Set by markServerEnding when the server announced an end, cleared by clearServerEndingWatch.
     */
    @Volatile internal var awaitingServerConversationEnd: Boolean = false
    @Volatile internal var serverEndReason: String = "voice_command"
    private var serverEndFallbackJob: Job? = null

    // ── recovery and timers ───────────────────────────────────────────────────
    @Volatile internal var rtcRecoveryStartedElapsed: Long = 0L
    /**
     * Job started on the first RECONNECTING callback and cancelled by cancelRtcRecoveryWork
     * together with recoverJob.
     */
    private var recoveryBudgetJob: Job? = null
    private var recoverJob: Job? = null
    private var tokenRefreshJob: Job? = null
    /**
     * Shared refresh of refreshTokenSingleFlight. cancelSessionJobs forgets it without cancelling
     * it, and refreshTokenNow's attempt check then discards its result.
     */
    private var tokenRefreshInFlight: Deferred<Boolean>? = null
    private var replyWatchJob: Job? = null
    private var playbackCompletionJob: Job? = null
    private var controlGapJob: Job? = null
    /**
     * Sequence after which a replay was last requested; paired with controlGapRetries to count
     * retries for the same hole.
     */
    private var controlGapAfterSeq: Long? = null
    private var controlGapRetries = 0
    /**
     * Highest sequence acked to the server in this attempt; -1 means nothing has been acked yet.
     */
    private var lastAckedSeq = -1L
    private var hfpSettleJob: Job? = null
    /**
     * Default-network callback registered after a join and removed by teardown; non-null means it
     * is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Client actions already run in this generation, so a replayed event does not act twice. */
    private val handledClientActionKeys = mutableSetOf<String>()
    /**
     * Pipeline generation the client action guard was last reset for.
     */
    private var confirmedBizGeneration = 0L

    /**
     * Snapshot of the create inputs, so recreateSession can start an equivalent session after
     * tearing this one down.
     */
    private data class CreateArgs(
        val uid: String,
        val webUUID: String,
        val selectedResources: List<RealtimeVoiceSelectedResource>?,
        val skillIds: List<String>?,
        val textOnlyResponse: Boolean,
        val aiChatSessionId: String?,
    )

    // ═════════════════════════════════════════════════════════════════════════
    // Session lifecycle
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Creates the server session. With prepareOnly the RTC channel is joined later through
     * [joinPreparedSession]. Throws when the server refuses; the message carries the HTTP or API
     * code in parentheses, e.g. "(409)" for a busy channel.
     */
    suspend fun preCreateSession(
        uid: String,
        webUUID: String,
        selectedResources: List<RealtimeVoiceSelectedResource>? = null,
        skillIds: List<String>? = null,
        prepareOnly: Boolean = false,
        textOnlyResponse: Boolean = false,
        muted: Boolean = _isMuted.value,
        aiChatSessionId: String? = null,
    ) {
        /**
         * A second start while a session is held returns silently instead of throwing, so the
         * caller's session continues.
         */
        if (_state.value != AIConvState.IDLE) {
            VoiceRtcDiag.w(TAG, "preCreateSession skip: state=${_state.value}")
            return
        }
        /**
         * From here on every asynchronous step compares this value with sessionAttempt and stops
         * once a teardown or another start has bumped it.
         */
        val attempt = beginAttempt()
        val started = SystemClock.elapsedRealtime()
        sessionStartedElapsed = started
        /**
         * A blank or whitespace id counts as no continuation: no history handoff, no greeting
         * suppression.
         */
        val continueId = aiChatSessionId?.trim()?.takeIf { it.isNotEmpty() }
        lastCreateArgs = CreateArgs(uid, webUUID, selectedResources, skillIds, textOnlyResponse, continueId)
        val appLanguage = appClientLocaleTag(context)
        val locale = RealtimeVoiceLocale.bcp47FromAppLanguage(appLanguage)
        /**
         * The handoff history is taken only for a continued chat. When it is empty,
         * seedContinuedHistory fetches it from the server after the create.
         */
        val history = if (continueId != null) {
            AiChatVoiceContinuityHandoff.takeContinuedHistory().orEmpty()
        } else {
            emptyList()
        }
        /**
         * The mute defaults to the current flow value, so a new session keeps the user's last mute
         * unless the caller passes one.
         */
        _isMuted.value = muted
        _outputMode.value = if (textOnlyResponse) "text" else "audio"
        /**
         * Replaces the whole UI state rather than copying it, so nothing of an earlier session
         * survives except what is passed here.
         */
        setUiState(
            VoiceUiState(
                locale = locale,
                aiChatSessionId = continueId,
                shouldSuppressContinuedGreeting = continueId != null,
                phase = VoiceSessionPhase.Connecting,
                messages = history,
                isMuted = muted,
                outputMode = if (textOnlyResponse) "text_only" else "audio",
            ),
        )
        /**
         * Set after the UI state; the session id is still null at this point, so setUiState has
         * not touched the connection state.
         */
        _state.value = AIConvState.CONNECTING
        VoiceRtcDiag.key(
            TAG,
            "preCreateSession attempt=$attempt agent=$webUUID uid=${uid.take(8)} continue=${continueId?.take(8)} " +
                "history=${history.size} ${RealtimeVoiceDemoScope.summary()}",
        )
        CallLaunchTimeline.mark("create_begin", CallLaunchTimeline.Relation.Async, detail = "attempt=$attempt")

        // The RTC engine is created while the create request runs; with the app id of an earlier
        // session it is also initialized in parallel.
        val facade = AgoraRtcEngineFacade(context, rtcListener(attempt))
        rtc = facade
        /**
         * The early initialize runs on Dispatchers.Default and its failure is only logged;
         * joinPreparedSession initializes the facade again with the app id the server returns.
         */
        prefs.getString(KEY_LAST_APP_ID, null)?.takeIf { it.isNotBlank() }?.let { appId ->
            scope.launch(Dispatchers.Default) {
                runCatching { startRtcInitializeInParallel(facade, appId, started) }
                    .onFailure { VoiceRtcDiag.w(TAG, "RTC_PREINIT failed: ${it.javaClass.simpleName} ${it.message}") }
            }
        }
        // The control socket opens before the session exists and subscribes once it is bound.
        // No base given: the channel derives its handshake base from ApiConfig.WS_URL.
        val channel = VoiceControlChannel(
            scope = scope,
            listener = RealtimeVoiceSessionManagerControlListener(attempt, this),
        )
        controlChannel = channel
        /**
         * A failed prepare is only logged; the channel is still bound or stopped later in
         * joinPreparedSession.
         */
        runCatching { channel.prepare() }
            .onFailure { VoiceRtcDiag.w(TAG, "control prepare failed: ${it.message}") }

        /**
         * The first request asks for the default audio policy version; the negotiated version is
         * whatever the server echoes, else the one requested.
         */
        var policyVersion = VoiceAudioPolicy.DEFAULT_REQUESTED_VERSION
        var outcome = requestCreate(locale, appLanguage, selectedResources, skillIds, continueId, policyVersion)
        /**
         * The create suspended on IO, so a teardown during it makes this attempt stale; it returns
         * without throwing and leaves cleanup to that teardown.
         */
        if (attempt != sessionAttempt) return
        val firstCode = createFailureCode(outcome)
        /**
         * When the policy helper decides the failure code and message reject the requested policy,
         * the create is retried once with VERSION_V1; any other failure goes straight to the error
         * path.
         */
        if (firstCode != null && VoiceAudioPolicy.shouldFallbackToV1(firstCode, createFailureMessage(outcome))) {
            VoiceRtcDiag.w(TAG, "create rejected audio policy v2 (code=$firstCode) → retry v1")
            policyVersion = VoiceAudioPolicy.VERSION_V1
            outcome = requestCreate(locale, appLanguage, selectedResources, skillIds, continueId, policyVersion)
            if (attempt != sessionAttempt) return
        }
        val resp = outcome.getOrNull()
        /**
         * A response only counts when its code is 200 and it carries data with a non-blank session
         * id; a 200 without an id fails like any error.
         */
        val data = resp?.takeIf { it.code == 200 }?.data
        val sid = data?.sessionId?.trim()?.takeIf { it.isNotEmpty() }
        if (data == null || sid == null) {
            // A transport exception wins over the response code. Otherwise the message names the
            // API code, e.g. code 409 gives "voice session create failed (409) ...".
            val error = outcome.exceptionOrNull()?.let { createException(it) }
                ?: IllegalStateException("voice session create failed (${resp?.code}) ${resp?.message.orEmpty()}")
            CallLaunchTimeline.api("create_fail", "voice_session_create", started, ok = false, detail = "msg=${error.message}")
            // failAttempt runs before the throw so the engine, the socket and the state are back
            // to IDLE when the caller sees the error.
            failAttempt(attempt, "create_failed")
            throw error
        }
        CallLaunchTimeline.api("create_done", "voice_session_create", started, ok = true, detail = "sid=${sid.take(8)}")
        CallLaunchTimeline.setSessionHint(sid)
        sessionId = sid
        PendingVoiceSessionStore.markActive(context, sid)
        VoiceRtcLogger.beginSession(context, sid)
        preparedRtc = data.rtc
        preparedControl = data.control
        /**
         * A blank or missing ws path leaves controlConfigured false, and joinPreparedSession then
         * stops the control socket.
         */
        controlConfigured = !data.control?.wsPath.isNullOrBlank()
        /**
         * The app id is stored for the next session's early engine start.
         */
        data.rtc?.appId?.takeIf { it.isNotBlank() }?.let { prefs.edit().putString(KEY_LAST_APP_ID, it).apply() }
        /**
         * A text-only request keeps "text" whatever mode the server reports; otherwise a non-blank
         * server mode replaces the default "audio".
         */
        data.outputMode?.takeIf { it.isNotBlank() }?.let { mode ->
            _outputMode.value = if (textOnlyResponse) "text" else mode
        }
        val negotiated = VoiceAudioPolicy.normalizeNegotiatedVersion(data.audioPolicyVersion ?: policyVersion)
        VoiceRtcDiag.i(TAG, "session created sid=${sid.take(8)} policy=v$negotiated ${VoiceAudioPolicy.summarize(data.audioPolicy)}")
        /**
         * Captured before the update below, so the greeting branch reads
         * shouldSuppressContinuedGreeting as it was at the start.
         */
        val current = _uiState.value
        setUiState(
            current.copy(
                sessionId = sid,
                aiChatSessionId = data.aiChatSessionId ?: current.aiChatSessionId,
                conversationMode = data.conversationMode,
                historySourceType = data.historySourceType,
                greetingMode = data.greetingMode,
                audioPolicyVersion = negotiated,
                phase = VoiceSessionPhase.WaitingReady,
            ),
        )
        /**
         * Blank greetings are dropped. A continued chat shows the greeting only as a passing
         * overlay and never for the hidden voice-switch handoff greeting; a new chat gets it
         * prefilled through the reducer.
         */
        data.greetingText?.trim()?.takeIf { it.isNotEmpty() }?.let { greeting ->
            if (current.shouldSuppressContinuedGreeting) {
                // A continued conversation keeps its history on screen; the greeting only flashes.
                if (!VoiceUiReducer.isHiddenVoiceSwitchHandoffGreeting(greeting)) {
                    setUiState(_uiState.value.copy(ephemeralGreetingText = greeting))
                }
            } else {
                dispatchNow(VoiceUiEvent.PrefillGreeting(greeting))
                CallLaunchTimeline.markGreetingTextOnce("source=create")
            }
        }
        /**
         * The fetch runs in its own coroutine so the join below does not wait for it.
         */
        if (continueId != null && history.isEmpty()) {
            scope.launch { seedContinuedHistory(attempt, uid, data.historySourceType, continueId) }
        }
        /**
         * A missing expiry schedules no refresh; the engine's will-expire callback and token
         * errors still trigger one.
         */
        scheduleNextTokenRefresh(data.rtc?.expireAt)
        /**
         * Without prepareOnly the join happens here, so callers get a joined session when this
         * returns.
         */
        if (!prepareOnly) joinPreparedSession()
    }

    /** Joins the RTC channel of the session created by [preCreateSession]. */
    suspend fun joinPreparedSession() {
        // Read before any suspension; every later check compares against it.
        val attempt = sessionAttempt
        val sid = sessionId ?: throw IllegalStateException("no prepared voice session")
        // preCreateSession without prepareOnly has joined already; the assist overlay still asks.
        if (joinedSessionId == sid) return
        // A session created without rtc info cannot be joined; this throws without failAttempt, so
        // the session stays held until end is called.
        val info = preparedRtc ?: throw IllegalStateException("voice session ${sid.take(8)} has no rtc info")
        // Reuses the facade from preCreateSession; a new one is only built when that one was
        // released.
        val facade = rtc ?: AgoraRtcEngineFacade(context, rtcListener(attempt)).also { rtc = it }
        val started = SystemClock.elapsedRealtime()
        try {
            val appId = info.appId?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("rtc appId missing")
            val channel = info.channel?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("rtc channel missing")
            val userUid = RealtimeVoiceLocale.parseAgoraNumericUid(info.userUid)
            val agentUid = RealtimeVoiceLocale.parseAgoraNumericUid(info.agentUid)
            val micEnabled = _userMicCaptureEnabled.value
            // The engine calls run off the main thread. The mic track is published but its record
            // frames are muted when capture is off, so the user's capture switch does not need to
            // republish.
            withContext(Dispatchers.Default) {
                facade.initialize(appId)
                facade.setGlassesConnected(glassesConnected)
                facade.setRecordFrameMuted(!micEnabled)
                facade.join(channel, info.token.orEmpty(), userUid, agentUid, publishMic = true, micMuted = false)
            }
        } catch (t: Throwable) {
            // A failure after a teardown or a new start returns quietly, since that other path
            // owns the cleanup.
            if (attempt != sessionAttempt) return
            CallLaunchTimeline.api("join_fail", "rtc_join", started, ok = false, detail = "error=${t.javaClass.simpleName}")
            VoiceRtcDiag.e(TAG, "joinPreparedSession failed: ${t.message}", t)
            failAttempt(attempt, "join_failed")
            // Non-Exception throwables are wrapped, so callers catching Exception still see a join
            // failure.
            throw if (t is Exception) t else IllegalStateException("RTC join failed: ${t.javaClass.simpleName}", t)
        }
        // A teardown during the join makes it stale; nothing after this may touch the new
        // attempt's state.
        if (attempt != sessionAttempt) return
        // Recorded only after a successful join, so a failed join can be retried.
        joinedSessionId = sid
        CallLaunchTimeline.api("join_done", "rtc_join", started, ok = true)
        startRouteObservation(attempt, facade)
        // Applied right after the join so the agent's audio is muted or audible from the first
        // frame according to the current flags.
        applyRemoteAgentMutePolicy()
        val wsPath = preparedControl?.wsPath?.trim()?.takeIf { it.isNotEmpty() }
        if (wsPath != null) {
            // The pipeline's cursor lets the channel subscribe from the last applied event instead
            // of from the start.
            controlChannel?.bindSession(wsPath, sid, eventPipeline.lastGeneration(), eventPipeline.lastAppliedSeq())
        } else {
            // Without a control plane the RTC data stream carries the events.
            controlChannel?.stopDesiredOpen(true, "no_control_path")
        }
        GreetingHoleHunt.attach { liveSnapshot() }
        GreetingHoleHunt.start(scope, "join")
        GreetingAudioDiag.begin("join", diagSnap())
        // Registered only after a join, so a prepared but unjoined session does not react to
        // network changes.
        registerNetworkCallback()
    }

    /** Ends the session (user side) and waits for the teardown. */
    suspend fun end(reason: String = "user_hangup") {
        // Set before teardown so the RTC-failure and agent end-call paths, which check it, stand
        // down.
        userInitiatedEnd = true
        teardown(reason)
    }

    /** Like [end] but does not wait. */
    fun endAsync(reason: String = "user_hangup") {
        userInitiatedEnd = true
        scope.launch { teardown(reason) }
    }

    /** Ends the session if there is one and waits until IDLE; false when the wait timed out. */
    suspend fun endAndAwaitIdle(reason: String = "user_hangup", timeoutMs: Long = 8_000L): Boolean {
        // Returns true at once only when nothing at all is held; a session that is still
        // connecting is ended first.
        if (_state.value == AIConvState.IDLE && !needsSessionCleanup()) return true
        endAsync(reason)
        return awaitIdle(timeoutMs)
    }

    suspend fun awaitIdle(timeoutMs: Long): Boolean {
        // IDLE alone is not enough: teardown sets IDLE inside its block and clears endingInFlight
        // only afterwards in finally.
        if (_state.value == AIConvState.IDLE && !endingInFlight.get()) return true
        return withTimeoutOrNull(timeoutMs) {
            _state.first { it == AIConvState.IDLE }
            // Polls every 50 ms for that short window after IDLE until the teardown has fully
            // returned.
            while (endingInFlight.get()) delay(50L)
            true
        } ?: false
    }

    /** True while anything of a session (server session, RTC engine, control socket) is held. */
    fun needsSessionCleanup(): Boolean =
        _state.value != AIConvState.IDLE || sessionId != null || rtc != null || controlChannel != null

    /** A recording needs the microphone: drop the session at once, without a farewell. */
    fun abandonSessionForBridgeRecording() {
        if (!needsSessionCleanup()) return
        VoiceRtcDiag.i(TAG, "abandonSessionForBridgeRecording state=${_state.value}")
        // The engine is put on hold before the asynchronous end, so the hold is in place before
        // teardown runs.
        rtc?.enterBridgeRecordingHold()
        endAsync("bridge_recording")
    }

    /** Server (or a server-side condition) ended the session. */
    internal suspend fun finishDueToServerEnd(reason: String) {
        teardown(reason)
    }

    /**
     * The agent asked to end the call: let its farewell play out, tell the pages, then end.
     */
    internal suspend fun handleEndSessionWhilePossiblyFarewell(reason: String) {
        // Captured before the wait; the check after it drops the end when another session started
        // meanwhile.
        val attempt = sessionAttempt
        if (userInitiatedEnd || _state.value == AIConvState.IDLE) return
        // Waits until the UI state says the agent stopped speaking; after six seconds it gives up,
        // waited becomes null and the call ends anyway.
        val waited = withTimeoutOrNull(FAREWELL_MAX_WAIT_MS) {
            _uiState.first { !it.isAgentActuallySpeaking }
        }
        VoiceRtcDiag.i(TAG, "agent end_call reason=$reason farewellDone=${waited != null}")
        // The user may have hung up during the wait; then the user's end owns the teardown.
        if (attempt != sessionAttempt || userInitiatedEnd) return
        _sessionEndedByAgentEndCall.tryEmit(Unit)
        finishDueToServerEnd(reason)
    }

    private suspend fun teardown(reason: String) {
        // A second teardown while one runs returns at once and does not wait for the first;
        // awaitIdle is the way to wait.
        if (!endingInFlight.compareAndSet(false, true)) {
            VoiceRtcDiag.d(TAG, "teardown skip: already ending reason=$reason")
            return
        }
        try {
            // Session state is only touched on the main thread, whoever asks for the end.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                val sid = sessionId
                VoiceRtcDiag.key(TAG, "teardown reason=$reason sid=${sid?.take(8)} state=${_state.value}")
                // Every callback of the ending attempt is stale from here on.
                sessionAttempt++
                cancelSessionJobs()
                // Clearing the pending location bumps its flow generation, so location work still
                // in flight drops its result.
                clearPendingVoiceLocation(false)
                controlChannel?.stopDesiredOpen(true, "client_end")
                controlChannel = null
                controlReady = false
                // The engine is released before the end report is awaited, so the audio stops even
                // when the server is slow.
                releaseRtc()
                AssistantAudioRouteSnapshot.stop()
                unregisterNetworkCallback()
                GreetingHoleHunt.stopWithVerdict(reason)
                GreetingHoleHunt.detach()
                if (GreetingAudioDiag.isTracking()) GreetingAudioDiag.closeWithVerdict(reason, diagSnap())
                abandonPlaybackFocus()
                // The end report is awaited while sessionId is still set, and the session id is
                // cleared only afterwards.
                if (sid != null) awaitEndApi(sid, reason)
                sessionId = null
                preparedRtc = null
                preparedControl = null
                // The pipeline is reset before the UI update so a late event of this session
                // cannot be applied on top of the idle state.
                eventPipeline.reset()
                // Messages, locale and the chat id are kept, so a page can still show the
                // conversation and recreateSession can continue it.
                setUiState(
                    _uiState.value.copy(
                        phase = VoiceSessionPhase.Idle,
                        sessionId = null,
                        partialTranscript = "",
                        toolProgressText = null,
                        toolProgressMessageKey = null,
                        isAgentTextPending = false,
                        remoteAgentAudioDecoding = false,
                        localMicSpeaking = false,
                    ),
                )
                _localMicLevel.value = 0f
                // IDLE is written here, not through setUiState, which leaves the connection state
                // alone while endingInFlight is set.
                _state.value = AIConvState.IDLE
                CallLaunchTimeline.end("session_end_$reason")
            }
        } finally {
            // Cleared in finally so a failing step cannot block every later teardown.
            endingInFlight.set(false)
        }
    }

    /** Audio engine and route release for an assistant teardown that finds the session idle. */
    suspend fun releaseAudioEngineAndScoForIdleAssistTeardown() {
        // Runs fully even when the caller is cancelled, and only releases local audio; no session
        // state or server call is involved.
        withContext(NonCancellable) {
            releaseRtc()
            AssistantAudioRouteSnapshot.stop()
            AssistantRtcAudioRoutePin.release(context)
            abandonPlaybackFocus()
            AssistantConnectingSfxGate.clearBlockingSilent("idle_assist_teardown")
        }
    }

    private fun beginAttempt(): Long {
        // Pre-increment: the first attempt is 1, so the initial 0 never matches a captured
        // attempt.
        val attempt = ++sessionAttempt
        userInitiatedEnd = false
        endingInFlight.set(false)
        // Cancels every timer left by the previous session before the new one schedules its own.
        cancelSessionJobs()
        eventPipeline.reset()
        controlReady = false
        controlConfigured = false
        pendingPlaybackReady = false
        playbackReadySent = false
        playbackCompletionAckOffered = null
        playbackCompletionAckCapabilityLocked = false
        firstAudioPlayedSent = false
        firstRemoteFrameSeen = false
        localPlaybackStopped = false
        lastHear = null
        lastLocalSpeaking = false
        hfpRouteSettled = false
        glassesRouteHealNeeded = false
        awaitingServerConversationEnd = false
        serverEndReason = "voice_command"
        rtcRecoveryStartedElapsed = 0L
        lastAckedSeq = -1L
        controlGapAfterSeq = null
        controlGapRetries = 0
        // Client action keys of the previous session would otherwise block the same keys in the
        // new one.
        handledClientActionKeys.clear()
        confirmedBizGeneration = 0L
        GreetingAudioDiag.reset()
        return attempt
    }

    /** A create or join of [attempt] failed: release what it holds and return to IDLE. */
    private suspend fun failAttempt(attempt: Long, reason: String) {
        // Only the attempt that failed may clean up; a newer one is left alone.
        if (attempt != sessionAttempt) return
        val sid = sessionId
        // Bumped before any suspension so callbacks of the failed attempt are already stale during
        // the release.
        sessionAttempt++
        cancelSessionJobs()
        controlChannel?.stopDesiredOpen(true, reason)
        controlChannel = null
        releaseRtc()
        AssistantAudioRouteSnapshot.stop()
        // The server session exists only when the create got that far; endRemoteOnly is called
        // instead of the full teardown path.
        if (sid != null) endRemoteOnly(sid, reason)
        sessionId = null
        preparedRtc = null
        preparedControl = null
        setUiState(_uiState.value.copy(phase = VoiceSessionPhase.Idle, sessionId = null))
        _state.value = AIConvState.IDLE
    }

    private suspend fun releaseRtc() {
        // rtc is nulled before the release suspends, so code running meanwhile sees no engine. A
        // failing release is swallowed.
        val facade = rtc ?: return
        rtc = null
        withContext(Dispatchers.Default) { runCatching { facade.leaveAndRelease() } }
    }

    private fun cancelSessionJobs() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
        // The shared refresh is forgotten but not cancelled; refreshTokenNow drops its own result
        // when the attempt changed.
        tokenRefreshInFlight = null
        replyWatchJob?.cancel()
        replyWatchJob = null
        playbackCompletionJob?.cancel()
        playbackCompletionJob = null
        serverEndFallbackJob?.cancel()
        serverEndFallbackJob = null
        clearControlGapRetry("session_jobs")
        hfpSettleJob?.cancel()
        hfpSettleJob = null
        cancelRtcRecoveryWork("session_jobs")
    }

    private suspend fun requestCreate(
        locale: String,
        appLanguage: String,
        selectedResources: List<RealtimeVoiceSelectedResource>?,
        skillIds: List<String>?,
        aiChatSessionId: String?,
        policyVersion: Int,
    ) = withContext(Dispatchers.IO) {
        // Each request, including the v1 retry, sends a new random client session id, and the
        // device's current time zone id goes with it.
        createSessionResult(
            activeClientSessionId = UUID.randomUUID().toString(),
            locale = locale,
            languageType = RealtimeVoiceLocale.languageTypeFromAppLanguage(appLanguage),
            selectedResources = selectedResources.orEmpty(),
            skillIds = skillIds.orEmpty(),
            timezone = TimeZone.getDefault().id,
            aiChatSessionId = aiChatSessionId,
            policyVersion = policyVersion,
        )
    }

    /**
     * An HTTP exception yields its status code, a response yields its code when that is not 200,
     * and any other exception yields null, which disables the policy fallback.
     */
    private fun createFailureCode(outcome: Result<com.example.dymestyandroid.api.ApiResponse<*>>): Int? {
        val error = outcome.exceptionOrNull()
        if (error is HttpException) return error.code()
        val resp = outcome.getOrNull() ?: return null
        return resp.code.takeIf { it != 200 }
    }

    private fun createFailureMessage(outcome: Result<com.example.dymestyandroid.api.ApiResponse<*>>): String? {
        val error = outcome.exceptionOrNull()
        if (error is HttpException) {
            // peek reads the error body without consuming it, so createException can still read
            // the body later; when reading fails the HTTP message is used.
            return runCatching { error.response()?.errorBody()?.source()?.peek()?.readUtf8() }.getOrNull() ?: error.message()
        }
        return outcome.getOrNull()?.message
    }

    /** Failure of the create call as an exception whose message names the HTTP code. */
    private fun createException(error: Throwable): Exception {
        if (error is HttpException) {
            // The error body is read as a string here and appended to the message after the code
            // and HTTP message.
            val body = runCatching { error.response()?.errorBody()?.string() }.getOrNull().orEmpty()
            return IllegalStateException("voice session create failed (${error.code()}) ${error.message()} $body".trim(), error)
        }
        return if (error is Exception) error else IllegalStateException(error.message, error)
    }

    private suspend fun seedContinuedHistory(attempt: Long, uid: String, historySourceType: String?, continueId: String) {
        // A missing or blank source type falls back to "ai_voice".
        val hist = historySourceType?.trim()?.takeIf { it.isNotEmpty() } ?: "ai_voice"
        // A failed fetch is only logged; the session continues without history.
        val rows = runCatching {
            withContext(Dispatchers.IO) { fetchContinuedHistoryRows(uid, hist, continueId) }
        }.onFailure { VoiceRtcDiag.w(VoiceRtcDiag.TAG_HISTORY, "continued history fetch failed: ${it.message}") }
            .getOrNull() ?: return
        // The fetch is slow enough for the session to end meanwhile, so its rows are dropped for a
        // stale attempt.
        if (attempt != sessionAttempt) return
        val history = ContinuedHistoryMapper.fromHistoryDetail(rows)
        if (history.isEmpty()) return
        // History goes before whatever the live session already shows.
        dispatchNow(VoiceUiEvent.LocalMessages(history + _uiState.value.messages))
        CallLaunchTimeline.markHistoryUiVisible(history.size, "source=remote")
    }

    // ═════════════════════════════════════════════════════════════════════════
    // User actions
    // ═════════════════════════════════════════════════════════════════════════

    /** Runs a UI event through the reducer (posted to the session scope). */
    fun dispatch(event: VoiceUiEvent) {
        // Returns at once; the reduce runs on the scope, immediately when the caller is already on
        // the main thread.
        scope.launch { dispatchNow(event) }
    }

    /** Sends typed text into the live conversation. */
    suspend fun send(text: String) {
        val content = text.trim()
        // Whitespace-only text is ignored without an error.
        if (content.isEmpty()) return
        val sid = sessionId ?: throw IllegalStateException("no active voice session")
        // Input closed returns silently, while a missing session throws; callers must tell the two
        // apart by state.
        if (!_uiState.value.acceptsUserInput) {
            VoiceRtcDiag.w(TAG, "send skip: input closed phase=${_uiState.value.phase}")
            return
        }
        // The "text_" prefix and a random UUID give each typed turn its own id, shared by the
        // local append window and the uplink payload.
        val turnId = "text_" + UUID.randomUUID().toString()
        // The reducer opens the turn's window before the text is sent, so the agent's answer has a
        // place to land.
        dispatchNow(VoiceUiEvent.OpenTextAppendWindow(turnId, content))
        val payload = JSONObject()
            .put("type", "text_input")
            .put("sessionId", sid)
            .put("turnId", turnId)
            .put("text", content)
        // On a failed send the window stays open and no reply watch starts.
        if (!sendUplink(payload)) throw IllegalStateException("voice text not sent: no channel")
        // The reply watch starts only after a successful send; twenty-five seconds without agent
        // progress then reach the reducer as a response timeout.
        runEffect(VoiceUiEffect.StartReplyWatch(content, true))
    }

    /** Stops the agent's audio locally at once (the page is leaving or the user cut it off). */
    fun stopPlaying() {
        // The flag feeds applyRemoteAgentMutePolicy as an interrupt mute, so later policy runs
        // keep the agent silent until a new turn's playback clears it.
        localPlaybackStopped = true
        rtc?.setAgentPlaybackVolume(0)
        rtc?.muteRemoteAgent(true)
        rtc?.turnPlaybackTracker?.onOutputUnavailable()
        VoiceRtcDiag.i(TAG, "stopPlaying state=${_state.value}")
    }

    /** Mutes or unmutes the agent's voice for the user. */
    fun applyUserMuted(muted: Boolean) {
        // The flow is written first because applyRemoteAgentMutePolicy reads the user mute from
        // it.
        _isMuted.value = muted
        setUiState(_uiState.value.copy(isMuted = muted))
        applyRemoteAgentMutePolicy()
    }

    /** Turns the user's microphone capture on or off; the track stays published. */
    fun setUserMicCaptureEnabled(enabled: Boolean) {
        _userMicCaptureEnabled.value = enabled
        // The flag is stored even without an engine, and joinPreparedSession applies it at the
        // next join.
        val facade = rtc
        if (facade == null) return
        // Switching on goes through applyUserMicCapture while switching off only mutes record
        // frames; the published track is untouched in both cases.
        if (enabled) facade.applyUserMicCapture(true) else facade.setRecordFrameMuted(true)
        if (!enabled) {
            _localMicLevel.value = 0f
            // Speaking is forced off at once, since onLocalAudioVolume ignores callbacks while
            // capture is off and would never report it.
            if (lastLocalSpeaking) {
                lastLocalSpeaking = false
                dispatch(VoiceUiEvent.LocalMicSpeaking(false))
            }
        }
        GreetingHoleHunt.onLocalPublish(enabled, "userMicCapture")
    }

    fun onGlassesConnectionChanged(connected: Boolean) {
        // Repeated reports with the same value do nothing.
        if (glassesConnected == connected) return
        glassesConnected = connected
        // A disconnect also drops the settled HFP route, so a reconnect must settle again.
        if (!connected) hfpRouteSettled = false
        rtc?.setGlassesConnected(connected)
        applyRemoteAgentMutePolicy()
        sendPlaybackReadyIfNeeded()
    }

    fun onLocationPermissionResult(granted: Boolean) {
        // Posted to the scope so the caller's thread does not run the flow.
        scope.launch { continueVoiceLocationFlow(granted) }
    }

    fun clearMessages() {
        setUiState(_uiState.value.copy(messages = emptyList()))
    }

    fun clearEphemeralGreetingText() {
        setUiState(_uiState.value.copy(ephemeralGreetingText = null))
    }

    fun currentAiChatSessionId(): String? = _uiState.value.aiChatSessionId

    /** Drops what an earlier session left for the next start (messages, greeting, errors). */
    fun resetHandoffForNewStart() {
        // Only allowed while idle; a live session keeps its state.
        if (_state.value != AIConvState.IDLE) return
        localPlaybackStopped = false
        // Keeps only the locale and the user's mute; every other field of the previous session is
        // dropped.
        setUiState(VoiceUiState(locale = _uiState.value.locale, isMuted = _isMuted.value))
    }

    /** Takes audio focus for the agent's voice before the session starts. */
    fun preAcquirePlaybackAudioFocus() {
        // Does nothing without an audio service or when a request is already held.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (playbackFocusRequest != null) return
        // Transient gain with voice-communication speech attributes, matching the audio of a call.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        // The request is stored even when focus was not granted, so a later call does not ask
        // again and abandonPlaybackFocus still has a request to drop.
        val granted = am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        playbackFocusRequest = request
        VoiceRtcDiag.d(TAG, "preAcquirePlaybackAudioFocus granted=$granted")
    }

    private fun abandonPlaybackFocus() {
        // Nulls the field first, so a second call does nothing.
        val request = playbackFocusRequest ?: return
        playbackFocusRequest = null
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.abandonAudioFocusRequest(request)
    }

    /** Re-requests the glasses' HFP route for a live session (page resumed, route lost). */
    fun healGlassesAudioRouteForActiveSession(reason: String) {
        // Only for a held session with an engine and connected glasses; any other case returns
        // quietly.
        if (_state.value == AIConvState.IDLE || sessionId == null) return
        val facade = rtc ?: return
        if (!glassesConnected) return
        VoiceRtcDiag.i(TAG, "healGlassesAudioRoute reason=$reason")
        // After re-asserting HFP, the mute policy and readiness are run again so they see the new
        // route.
        facade.reassertHfpAfterForeground(reason)
        glassesRouteHealNeeded = false
        applyRemoteAgentMutePolicy()
        sendPlaybackReadyIfNeeded()
    }

    fun onConnectingSfxBlockingChanged() {
        // The connecting sound's gate is one of the mute policy's inputs, so the decision is
        // redone whenever it changes.
        applyRemoteAgentMutePolicy()
    }

    /** The connecting sound ended: let the agent be heard and offer playback readiness. */
    fun flushPendingAgentAudioAfterConnectingSfx() {
        GreetingAudioDiag.onSfxUnblock("flush", diagSnap())
        applyRemoteAgentMutePolicy()
        sendPlaybackReadyIfNeeded()
    }

    /** The connecting sound ended on a path that must not play what arrived meanwhile. */
    fun dropPendingAgentAudioAfterConnectingSfx() {
        GreetingAudioDiag.onSfxUnblock("drop", diagSnap())
        // The tracker is told that output is unavailable before unmuting, so what arrived during
        // the sound is not counted as played.
        rtc?.turnPlaybackTracker?.onOutputUnavailable()
        applyRemoteAgentMutePolicy()
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Events and effects
    // ═════════════════════════════════════════════════════════════════════════

    private fun setUiState(next: VoiceUiState) {
        // Every UI state change goes through here so the mirrored flows never lag behind uiState.
        _uiState.value = next
        // Identity check: the same list object carried over by a copy skips the write.
        if (_messages.value !== next.messages) _messages.value = next.messages
        _isAgentTextPending.value = next.isAgentTextPending
        _toolProgress.value = next.toolProgressText
        // While a session is held the connection state follows the phase; IDLE is only set by
        // the teardown.
        if (sessionId != null && !endingInFlight.get()) {
            val conn = next.connectionState
            if (conn != AIConvState.IDLE) _state.value = conn
        }
    }

    internal suspend fun dispatchNow(event: VoiceUiEvent) {
        // The reducer works on the current state; effects run only after the new state is
        // published, so they read it.
        val result = VoiceUiReducer.reduce(_uiState.value, event)
        setUiState(result.state)
        if (event is VoiceUiEvent.ServerState || event is VoiceUiEvent.SpeechStart) {
            GreetingAudioDiag.mark("STATE", "phase=${result.state.phase}", diagSnap())
        }
        // Effects run in order; a suspending effect delays those after it.
        result.effects.forEach { runEffect(it) }
    }

    /** One downlink business event from the control channel or the RTC data stream. */
    internal suspend fun processInboundBusinessEvent(json: JSONObject, source: String) {
        val outcome = eventPipeline.ingest(json)
        // A hole the pipeline cannot fill triggers a replay request before the delivered events
        // are applied.
        outcome.requestReplayAfterSeq?.let { noteControlGap(it, "ingest_$source") }
        for (assembled in outcome.delivered) {
            // Entries marked seqOnly only advance the sequence and have nothing to show.
            if (assembled.seqOnly) continue
            val event = assembled.json
            VoiceRtcLogger.down(event)
            dispatchNow(VoiceUiEventParser.parse(event))
        }
        // Acked once after the batch rather than per event.
        maybeSendEventsAck()
    }

    internal suspend fun ingestControlSnapshot(json: JSONObject) {
        val generation = json.optLong("generation", 0L)
        val lastSeq = json.optLong("lastEventSeq", 0L)
        // has is checked first because optInt would turn a missing epoch into 0.
        val epoch = if (json.has("epoch")) json.optInt("epoch") else null
        eventPipeline.applySnapshot(generation, lastSeq, epoch)
        // The control channel's cursor follows the snapshot, so a reconnect resumes from it.
        controlChannel?.updateCursor(eventPipeline.lastGeneration(), eventPipeline.lastAppliedSeq())
        // The snapshot is also parsed as an event, so the reducer can apply the state it carries.
        dispatchNow(VoiceUiEventParser.parse(json))
    }

    private suspend fun runEffect(effect: VoiceUiEffect) {
        when (effect) {
            is VoiceUiEffect.BumpEpoch -> eventPipeline.bumpEpoch(effect.epoch)
            is VoiceUiEffect.BeginTurnPlayback -> {
                // A new turn's playback clears the local stop set by stopPlaying.
                localPlaybackStopped = false
                rtc?.turnPlaybackTracker?.beginTurn(
                    effect.epoch, effect.turnId, effect.revision, effect.responseId, effect.sampleRate,
                )
            }
            is VoiceUiEffect.UpdateAssistantSampleRate -> rtc?.updateAssistantOutputSampleRate(effect.sampleRate)
            is VoiceUiEffect.MarkReplyProgress -> {
                // Agent progress cancels the reply watch and does not restart it; a new one starts
                // with the next user text.
                replyWatchJob?.cancel()
                replyWatchJob = null
            }
            is VoiceUiEffect.OnGenerationBump -> {
                eventPipeline.onGenerationBump(effect.generation)
                // After a generation change the channel's cursor is updated to the pipeline's new
                // values.
                controlChannel?.updateCursor(eventPipeline.lastGeneration(), eventPipeline.lastAppliedSeq())
            }
            is VoiceUiEffect.RecordAssistantAudioEnd -> rtc?.turnPlaybackTracker?.recordAssistantAudioEnd(
                effect.epoch, effect.turnId, effect.revision, effect.responseId, effect.audioDurationMs,
            )
            is VoiceUiEffect.EnsureUplink -> {
                // The uplink is only re-enabled while the UI state accepts user input.
                if (_uiState.value.acceptsUserInput) rtc?.setLocalPublish(true)
            }
            VoiceUiEffect.CloseSessionInput -> rtc?.setLocalPublish(false)
            VoiceUiEffect.MaybeSendFirstAudioPlayed -> maybeSendFirstAudioPlayed()
            is VoiceUiEffect.MuteAgent -> applyRemoteAgentMutePolicy()
            is VoiceUiEffect.HandleClientAction -> handleClientAction(effect.action)
            is VoiceUiEffect.PersistScheduleQueryCard -> {
                // Cards are stored under the chat id when there is one, otherwise under the voice
                // session id; with neither the card is not stored.
                val key = _uiState.value.aiChatSessionId ?: sessionId
                if (key != null) ScheduleQueryCardStore.remember(context, key, effect.userOrdinal, effect.result)
            }
            is VoiceUiEffect.RefreshAuthThenRecreate -> recreateSession(effect.reason)
            // Launched, so the effect loop does not wait for the network.
            VoiceUiEffect.RefreshToken -> scope.launch { refreshTokenSingleFlight() }
            is VoiceUiEffect.RecreateSessionNewClientId -> recreateSession(effect.reason)
            VoiceUiEffect.ClearServerEndingWatch -> clearServerEndingWatch()
            is VoiceUiEffect.MarkServerEnding -> markServerEnding(effect.reason)
            is VoiceUiEffect.EndSession -> scope.launch { executeEffect(effect) }
            VoiceUiEffect.RequestLocationPermission -> _locationPermissionRequests.tryEmit(Unit)
            VoiceUiEffect.OpenSystemSettings -> openAppSettings()
            is VoiceUiEffect.BeginLocationResolve -> beginVoiceLocationFlow(effect)
            is VoiceUiEffect.ApplyLocationSnapshot -> applyVoiceLocationSnapshot(effect)
            is VoiceUiEffect.AutoConfirmScheduleCreate -> scope.launch { autoConfirmScheduleCreate(effect.draftId) }
            is VoiceUiEffect.ExtendReplyWatch -> if (replyWatchJob?.isActive == true) startReplyWatch(effect.reason)
            is VoiceUiEffect.StartReplyWatch -> startReplyWatch("user_text")
            is VoiceUiEffect.BindPlaybackCompletion -> bindPlaybackCompletion(effect.info)
            is VoiceUiEffect.ApplyPlaybackCompletionAckCapability -> {
                // A server statement of the capability overrides the default that a sent
                // playback_ready would otherwise set.
                playbackCompletionAckOffered = effect.playbackCompletionAck
                playbackCompletionAckCapabilityLocked = true
                VoiceRtcDiag.d(TAG, "playback ack capability present=${effect.capabilitiesPresent} ack=${effect.playbackCompletionAck} source=${effect.source}")
            }
            is VoiceUiEffect.LogIgnore -> VoiceRtcDiag.d(TAG, "ignore event type=${effect.type}")
            is VoiceUiEffect.RecoverAfterRtc -> recoverAfterRtcLinkRestored(effect.reason, sessionAttempt)
        }
    }

    /** Sends a client event on the control channel when it is ready, else on the RTC data stream. */
    private fun sendUplink(payload: JSONObject): Boolean {
        // The control channel is preferred while ready; otherwise the RTC data stream carries the
        // event, and false means neither path took it.
        val channel = controlChannel
        if (channel != null && channel.isReady) return channel.sendBusiness(payload)
        return rtc?.sendDataMessage(payload.toString()) ?: false
    }

    private fun maybeSendFirstAudioPlayed() {
        // Sent at most once per attempt. The flag is set only after a successful send, so a failed
        // send is tried again at the next effect.
        if (firstAudioPlayedSent) return
        val sid = sessionId ?: return
        val payload = JSONObject()
            .put("type", "client_first_audio_played")
            .put("sessionId", sid)
            .put("epoch", _uiState.value.activeEpoch)
        if (sendUplink(payload)) {
            firstAudioPlayedSent = true
            CallLaunchTimeline.markFirstAudioPlayedOnce("epoch=${_uiState.value.activeEpoch}")
        }
    }

    private fun startReplyWatch(reason: String) {
        // A new watch replaces the old one; only one runs at a time.
        replyWatchJob?.cancel()
        val attempt = sessionAttempt
        replyWatchJob = scope.launch {
            delay(REPLY_WATCH_MS)
            // A watch that outlives its session does nothing.
            if (attempt != sessionAttempt) return@launch
            VoiceRtcDiag.w(TAG, "reply watch expired reason=$reason")
            dispatchNow(VoiceUiEvent.ServerError(stage = "response_timeout"))
        }
    }

    private fun markServerEnding(reason: String) {
        // Each announcement restarts the fallback, so the eight seconds count from the latest one.
        awaitingServerConversationEnd = true
        serverEndReason = reason
        serverEndFallbackJob?.cancel()
        serverEndFallbackJob = scope.launch { scheduleServerEndFallback(SERVER_END_FALLBACK_MS, "mark_server_ending") }
    }

    internal fun clearServerEndingWatch() {
        awaitingServerConversationEnd = false
        serverEndFallbackJob?.cancel()
        serverEndFallbackJob = null
    }

    /** Ends the current session without the agent's farewell and creates a new one like it. */
    private fun recreateSession(reason: String) {
        // Without a previous create there is nothing to recreate.
        val args = lastCreateArgs ?: return
        scope.launch {
            VoiceRtcDiag.w(TAG, "recreate session reason=$reason")
            // The teardown runs to the end first, so the create below finds the state IDLE.
            finishDueToServerEnd(reason)
            runCatching {
                // The chat id falls back to the one the UI kept after teardown, so the new session
                // continues the same conversation; a failure is only logged.
                preCreateSession(
                    uid = args.uid,
                    webUUID = args.webUUID,
                    selectedResources = args.selectedResources,
                    skillIds = args.skillIds,
                    prepareOnly = false,
                    textOnlyResponse = args.textOnlyResponse,
                    aiChatSessionId = args.aiChatSessionId ?: _uiState.value.aiChatSessionId,
                )
            }.onFailure { VoiceRtcDiag.e(TAG, "recreate failed: ${it.message}", it) }
        }
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failing start of the settings screen is swallowed.
        runCatching { context.startActivity(intent) }
    }

    private fun handleClientAction(action: RealtimeVoiceClientAction) {
        // The key joins action, module, turn and two params with "|"; e.g. action "a", module "m",
        // turn "t1" and neither param give "a|m|t1||".
        val key = listOf(
            action.action,
            action.module,
            action.turnId.orEmpty(),
            action.params["workflowId"]?.toString().orEmpty(),
            action.params["idempotencyKey"]?.toString().orEmpty(),
        ).joinToString("|")
        // Replays of the same generation repeat client actions; each runs once.
        if (action.turnId != null && !handledClientActionKeys.add(key)) {
            VoiceRtcDiag.d(VoiceRtcDiag.TAG_ACTION, "client_action replay skipped key=$key")
            return
        }
        // Actions without a turn id skip the guard and run each time they arrive.
        RealtimeVoiceClientActionHandler.handle(context, action)
    }

    /** Creates the calendar event of a create/schedule card, updates the card and acks the workflow. */
    private suspend fun autoConfirmScheduleCreate(draftId: String) {
        // Captured before the calendar call, which may outlast the session.
        val attempt = sessionAttempt
        val draft = findScheduleCreateDraft(draftId) ?: return
        // A card already creating or added is not created twice.
        if (draft.status == VoiceScheduleCreateStatus.CREATING || draft.status == VoiceScheduleCreateStatus.ADDED) return
        // The card shows CREATING before the calendar call suspends.
        updateScheduleCreateDraft(draftId) { it.copy(status = VoiceScheduleCreateStatus.CREATING) }
        val result = VoiceSilentScheduleCreate.createAwait(
            context = context,
            title = draft.title,
            startTime = draft.startTime,
            endTime = draft.endTime,
            location = draft.location,
            notes = draft.notes,
            reminderEnabled = draft.reminderEnabled,
            reminderMinutesBefore = draft.reminderMinutesBefore,
            reminderTime = draft.reminderTime,
            isAllDay = draft.isAllDay,
        )
        // The card is updated to ADDED with the created event id, or to FAILED; a null result
        // means the card is no longer in the messages.
        val updated = updateScheduleCreateDraft(draftId) {
            if (result.isSuccess) {
                it.copy(status = VoiceScheduleCreateStatus.ADDED, createdEventId = result.getOrNull())
            } else {
                it.copy(status = VoiceScheduleCreateStatus.FAILED)
            }
        }
        if (result.isFailure) showScheduleCreateFailed()
        val storeKey = _uiState.value.aiChatSessionId ?: sessionId
        val ordinal = userOrdinalOfDraft(draftId)
        // The card is stored only when the update found it, a key exists and the card follows a
        // user message.
        if (updated != null && storeKey != null && ordinal >= 0) {
            ScheduleCreateCardStore.remember(context, storeKey, ordinal, updated)
        }
        val receipt = if (result.isSuccess) {
            CalendarOutcomeRef.COMPLETED.toReceipt()
        } else {
            mapScheduleCreateFailure(result.exceptionOrNull()).toReceipt()
        }
        // Without a workflow id and claim token there is nothing to acknowledge, though the card
        // is already updated.
        if (draft.workflowId.isNullOrBlank() || draft.claimToken.isNullOrBlank()) return
        val ackSession = _uiState.value.aiChatSessionId ?: sessionId
        // Skipped only when the session changed and no id is left; otherwise the receipt is
        // reported, even with a null session id.
        if (attempt != sessionAttempt && ackSession == null) return
        AiChatWorkflowAckReporter.reportReceipt(
            sessionId = ackSession,
            workflowId = draft.workflowId,
            claimToken = draft.claimToken,
            idempotencyKey = draft.idempotencyKey,
            receipt = receipt,
        )
    }

    private fun findScheduleCreateDraft(draftId: String): VoiceScheduleCreateDraft? =
        _uiState.value.messages.lastOrNull { it.scheduleCreate?.draftId == draftId }?.scheduleCreate

    private fun updateScheduleCreateDraft(
        draftId: String,
        change: (VoiceScheduleCreateDraft) -> VoiceScheduleCreateDraft,
    ): VoiceScheduleCreateDraft? {
        val st = _uiState.value
        var out: VoiceScheduleCreateDraft? = null
        // Every message with this draft id is changed; the returned draft is that of the last one.
        val list = st.messages.map { msg ->
            val draft = msg.scheduleCreate
            if (draft != null && draft.draftId == draftId) {
                val next = change(draft)
                out = next
                msg.copy(scheduleCreate = next)
            } else {
                msg
            }
        }
        // The state is written directly, not through the reducer, and only when a draft matched.
        if (out != null) setUiState(st.copy(messages = list))
        return out
    }

    /** Ordinal (0-based, among user messages) of the user turn the draft's card answers. */
    private fun userOrdinalOfDraft(draftId: String): Int {
        // Counts user messages up to the first message carrying the draft; e.g. greeting, user,
        // agent, user, card gives 1, and a card before any user message gives -1, like a missing
        // card.
        var ordinal = -1
        for (msg in _uiState.value.messages) {
            if (msg.role == AIConvMessage.Role.USER) ordinal++
            if (msg.scheduleCreate?.draftId == draftId) return ordinal
        }
        return -1
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Playback readiness, mute policy, routes
    // ═════════════════════════════════════════════════════════════════════════

    internal fun sendPlaybackReadyIfNeeded() {
        // Needs an engine and a session; once sent, it is not sent again until recovery clears the
        // flag.
        val facade = rtc ?: return
        val sid = sessionId ?: return
        if (playbackReadySent) return
        val st = _uiState.value
        // The agent counts as playable only when the engine has joined and the connecting sound is
        // not holding back its audio.
        val agentPlayable = facade.isJoined && !AssistantConnectingSfxGate.isBlockingAgentPlayback()
        val canSend = PlaybackReadyHearPolicy.canSendPlaybackReady(
            agentPlayable = agentPlayable,
            textOnly = st.outputMode == "text_only",
            glassesSession = glassesConnected,
            scoConnected = AssistantAudioRouteSnapshot.state.scoOn,
        )
        // A deferred readiness is only remembered; a later route, join or gate change calls this
        // again.
        if (!canSend || !isPlaybackRouteReady()) {
            pendingPlaybackReady = true
            logPlaybackReadyTimeline("deferred", "playable=$agentPlayable route=${isPlaybackRouteReady()}")
            return
        }
        val payload = JSONObject()
            .put("type", "client_playback_ready")
            .put("sessionId", sid)
            .put("epoch", st.activeEpoch)
            .put("capabilities", JSONObject().put("playbackCompletionAck", true))
        if (sendUplink(payload)) {
            playbackReadySent = true
            pendingPlaybackReady = false
            if (playbackCompletionAckOffered == null) playbackCompletionAckOffered = true
            facade.markPlaybackReadySent()
            logPlaybackReadyTimeline("sent", "control=$controlReady")
        } else {
            // A failed send stays pending, so the next trigger tries again.
            pendingPlaybackReady = true
        }
    }

    internal fun logPlaybackReadyTimeline(stage: String, detail: String) {
        VoiceRtcDiag.d(TAG, "playback_ready $stage $detail")
        CallLaunchTimeline.mark("playback_ready_$stage", CallLaunchTimeline.Relation.Async, detail = detail)
    }

    internal fun isPlaybackRouteReady(): Boolean {
        val facade = rtc ?: return false
        // Bluetooth counts as ready when SCO is on or the engine itself reports a ready playback
        // route.
        val scoOn = AssistantAudioRouteSnapshot.state.scoOn
        return PlaybackReadyHearPolicy.routeReady(
            glassesSession = glassesConnected,
            bluetoothReady = scoOn || facade.isPlaybackRouteReady(),
            glassesHfpRouteOk = facade.isPlaybackRouteReady(),
            scoOn = scoOn,
            hfpSettled = hfpRouteSettled,
        )
    }

    /** Glasses are the output and the session may play audio on them. */
    internal fun glassesAllowPlayback(): Boolean =
        glassesConnected && _uiState.value.outputMode != "text_only"

    internal fun applyRemoteAgentMutePolicy() {
        val facade = rtc ?: return
        val st = _uiState.value
        // Interrupt muting, hard suppression and a local stop all count as one interrupt mute; the
        // SFX gate and user mute are never ignored here.
        val hear = PlaybackReadyHearPolicy.shouldHear(
            textOnly = st.outputMode == "text_only",
            mutedByUser = _isMuted.value,
            interruptMute = st.isAgentAudioMutedByInterrupt ||
                st.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard ||
                localPlaybackStopped,
            sfxBlocking = AssistantConnectingSfxGate.isBlockingAgentPlayback(),
            ignoreSfx = false,
            ignoreUserMute = false,
            routeReady = isPlaybackRouteReady(),
        )
        // Both the remote mute and the playback volume are set, so the agent is silent even if
        // only one of them takes effect.
        facade.muteRemoteAgent(!hear)
        facade.setAgentPlaybackVolume(if (hear) 100 else 0)
        // Only flips are reported to diagnostics; repeated runs with the same result stay quiet.
        if (lastHear != hear) {
            lastHear = hear
            GreetingHoleHunt.onMutePolicy(hear, "phase=${st.phase} userMute=${_isMuted.value}")
            GreetingAudioDiag.onMuteFlip(hear, diagSnap())
        }
    }

    /** Marks the HFP route settled once SCO has stayed up for a moment. */
    internal fun ensureHfpSettle() {
        // Does nothing without glasses or once settled.
        if (!glassesConnected || hfpRouteSettled) return
        hfpSettleJob?.cancel()
        val attempt = sessionAttempt
        // Each call restarts the delay, so SCO must stay up for six hundred milliseconds from the
        // latest call.
        hfpSettleJob = scope.launch {
            delay(HFP_SETTLE_MS)
            if (attempt != sessionAttempt) return@launch
            // SCO off when the delay ends leaves the route unsettled until the next call.
            if (AssistantAudioRouteSnapshot.state.scoOn) {
                hfpRouteSettled = true
                applyRemoteAgentMutePolicy()
                sendPlaybackReadyIfNeeded()
            }
        }
    }

    private fun startRouteObservation(attempt: Long, facade: AgoraRtcEngineFacade) {
        AssistantAudioRouteSnapshot.start(context) { route ->
            scope.launch {
                if (attempt != sessionAttempt) return@launch
                facade.onSystemRouteEvent(route)
                GreetingHoleHunt.onScoBroadcast(if (route.scoOn) 1 else 0)
                observeScoRoute(route)
                preCreateSessionAudioRouteCheck(attempt, facade, route)
            }
        }
    }

    /** Lost RTC media came back: restore audio, readiness and the control plane. */
    internal fun recoverAfterRtcLinkRestored(recoverMethodTag: String, attempt: Long) {
        // A recovery of an earlier attempt does nothing.
        if (attempt != sessionAttempt) return
        VoiceRtcDiag.i(TAG, "recover after RTC link restored tag=$recoverMethodTag")
        // Recovery work is cancelled first; this also zeroes the recovery start, which
        // maybeReconcileReconnectUi requires.
        cancelRtcRecoveryWork(recoverMethodTag)
        rtc?.reapplyAudioParams()
        // Readiness is cleared here and on the engine, so it is sent again on the restored link.
        playbackReadySent = false
        rtc?.resetPlaybackReadySent()
        applyRemoteAgentMutePolicy()
        sendPlaybackReadyIfNeeded()
        controlChannel?.kickReconnect(recoverMethodTag)
        maybeReconcileReconnectUi(recoverMethodTag)
    }

    internal fun cancelRtcRecoveryWork(reason: String) {
        if (rtcRecoveryStartedElapsed != 0L) VoiceRtcDiag.d(TAG, "cancel rtc recovery reason=$reason")
        recoveryBudgetJob?.cancel()
        recoveryBudgetJob = null
        recoverJob?.cancel()
        recoverJob = null
        rtcRecoveryStartedElapsed = 0L
    }

    internal fun sessionDurationMs(): Int =
        if (sessionStartedElapsed > 0L) (SystemClock.elapsedRealtime() - sessionStartedElapsed).toInt() else 0

    // ── RTC callbacks (already filtered to the current attempt) ───────────────

    private fun rtcListener(attempt: Long) = object : AgoraRtcEngineFacade.Listener {
        // Each callback forwards with the attempt this listener was built for, so the forwarding
        // functions can drop callbacks of ended attempts.
        override fun onJoinedChannel(channel: String, uid: Int, elapsed: Int) =
            joinedChannelIfCurrent(attempt, channel, uid, elapsed)

        override fun onUserJoined(uid: Int) = userJoinedIfCurrent(attempt, uid)

        override fun onTokenPrivilegeWillExpire(token: String?) =
            tokenPrivilegeWillExpireIfCurrent(attempt, token)

        override fun onConnectionStateChanged(state: Int, reason: Int) =
            rtcConnectionStateChanged(attempt, state, reason)

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int) =
            remoteAudioStateChangedIfCurrent(attempt, uid, state, reason)

        override fun onAudioRouteChanged(routing: Int) = rtcAudioRouteChanged(attempt, routing)

        override fun onDataStreamMessage(uid: Int, data: ByteArray) = rtcDataStreamMessage(attempt, uid, data)

        override fun onError(err: Int) = rtcError(attempt, err)

        override fun onLocalAudioVolume(volume: Int, vad: Int) = localAudioVolumeIfCurrent(attempt, volume, vad)

        override fun onRemoteAudioVolume(uid: Int, volume: Int) = remoteAudioVolumeIfCurrent(attempt, uid, volume)

        override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) = rtcFirstRemoteAudioFrame(attempt, uid, elapsed)

        override fun onRemoteAudioStatsForHunt(
            rxBitrate: Int,
            frozenTotal: Int,
            frozenDelta: Int,
            frozenRate: Int,
            loss: Int,
            jitter: Int,
            netDelay: Int,
        ) = remoteAudioStatsForHuntIfCurrent(attempt, rxBitrate, frozenTotal, frozenDelta, frozenRate, loss, jitter, netDelay)
    }

    internal fun onJoinedChannel(channel: String, uid: Int, elapsed: Int) {
        scope.launch {
            VoiceRtcDiag.key(TAG, "RTC joined channel=$channel uid=$uid elapsed=$elapsed")
            CallLaunchTimeline.mark("rtc_joined", CallLaunchTimeline.Relation.Async, detail = "elapsed=$elapsed")
            // A join can make the route ready and the agent playable, so both the mute policy and
            // readiness are run again.
            applyRemoteAgentMutePolicy()
            sendPlaybackReadyIfNeeded()
        }
    }

    internal fun onUserJoined(uid: Int) {
        scope.launch {
            VoiceRtcDiag.i(TAG, "RTC remote joined uid=$uid")
            // The agent's arrival is a new input for the mute policy and readiness.
            applyRemoteAgentMutePolicy()
            sendPlaybackReadyIfNeeded()
        }
    }

    internal fun onTokenPrivilegeWillExpire(tokenFromRtc: String?) {
        VoiceRtcDiag.i(TAG, "RTC token will expire hasToken=${tokenFromRtc != null}")
        // The engine's token is not used; the server issues the new one.
        scope.launch { refreshTokenSingleFlight() }
    }

    internal fun onConnectionStateChanged(state: Int, reason: Int) {
        scope.launch {
            VoiceRtcDiag.i(TAG, "RTC connection state=$state reason=$reason")
            // The attempt is read on the scope, not when the callback fired.
            val attempt = sessionAttempt
            when (state) {
                Constants.CONNECTION_STATE_RECONNECTING -> {
                    // Only the first RECONNECTING opens a recovery window; repeats only notify the
                    // reducer.
                    if (rtcRecoveryStartedElapsed == 0L) {
                        val started = SystemClock.elapsedRealtime()
                        rtcRecoveryStartedElapsed = started
                        recoveryBudgetJob = scope.launch { armMediaRecoveryBudgetIfNeeded(attempt, started) }
                    }
                    dispatchNow(VoiceUiEvent.RtcDisconnected(reason))
                }
                Constants.CONNECTION_STATE_CONNECTED -> {
                    // CONNECTED only matters inside a recovery window; the recovery then waits
                    // three hundred milliseconds, and a repeated CONNECTED restarts that wait.
                    if (rtcRecoveryStartedElapsed != 0L) {
                        recoverJob?.cancel()
                        recoverJob = scope.launch { delayedRecoverAfterRtcLinkRestored(300L, "rtc_connected", attempt) }
                    }
                }
                Constants.CONNECTION_STATE_FAILED -> {
                    // A failed connection ends the session unless the user is already ending it;
                    // any error of that teardown is swallowed.
                    if (!userInitiatedEnd) runCatching { finishDueToServerEnd("rtc_failed") }
                }
                else -> Unit
            }
        }
    }

    internal fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int) {
        GreetingHoleHunt.onRemoteAudioState(uid, state, reason)
        scope.launch {
            when (state) {
                Constants.REMOTE_AUDIO_STATE_DECODING,
                Constants.REMOTE_AUDIO_STATE_STARTING -> {
                    // Decoding and starting only notify the reducer when the flag turns on, so
                    // repeats do not run it again.
                    if (!_uiState.value.remoteAgentAudioDecoding) dispatchNow(VoiceUiEvent.RemoteAudioState(true))
                }
                Constants.REMOTE_AUDIO_STATE_STOPPED,
                Constants.REMOTE_AUDIO_STATE_FROZEN,
                Constants.REMOTE_AUDIO_STATE_FAILED -> {
                    // The tracker is told about every stop, but the reducer only hears about the
                    // change.
                    rtc?.turnPlaybackTracker?.onRemoteAudioStopped()
                    if (_uiState.value.remoteAgentAudioDecoding) dispatchNow(VoiceUiEvent.RemoteAudioState(false))
                }
                else -> Unit
            }
        }
    }

    internal fun onAudioRouteChanged(routing: Int) {
        GreetingHoleHunt.onRoute(routing, "rtc_callback")
        scope.launch {
            GreetingAudioDiag.onRouteChanged(routing, diagSnap(), "rtc_callback")
            // A new route gets the audio parameters again before the mute policy and readiness are
            // recomputed for it.
            rtc?.reapplyAudioParams()
            applyRemoteAgentMutePolicy()
            sendPlaybackReadyIfNeeded()
        }
    }

    internal fun onDataStreamMessage(uid: Int, payload: ByteArray) {
        // The payload is parsed as UTF-8 JSON on the callback's thread; a payload that does not
        // parse is logged and dropped.
        val json = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull()
        if (json == null) {
            VoiceRtcDiag.w(TAG, "data stream bad json uid=$uid bytes=${payload.size}")
            return
        }
        val attempt = sessionAttempt
        scope.launch {
            // The attempt is checked again after the hop, since a teardown can run in between.
            if (attempt != sessionAttempt) return@launch
            processInboundBusinessEvent(json, "rtc")
        }
    }

    internal fun onError(err: Int) {
        VoiceRtcDiag.w(TAG, "RTC error=$err")
        // Only expired and invalid tokens lead to a refresh; other errors are only logged.
        if (err == Constants.ERR_TOKEN_EXPIRED || err == Constants.ERR_INVALID_TOKEN) {
            scope.launch { refreshTokenSingleFlight() }
        }
    }

    internal fun onLocalAudioVolume(volume: Int, vad: Int) {
        // Levels are ignored while capture is off, so the level stays at the 0 set when capture
        // was turned off.
        if (!_userMicCaptureEnabled.value) return
        // The engine's 0..255 volume is clamped and scaled to 0..1; e.g. 128 gives about 0.50.
        _localMicLevel.value = (volume.coerceIn(0, 255) / 255f)
        val glassesIoLocked = AssistantRtcAudioRoutePin.isOutputLockedUntilListening
        GreetingHoleHunt.onLocalMicEnergy(volume, vad, glassesIoLocked)
        // Speaking needs both a voice hit and a volume of at least twenty; e.g. vad 1 at volume 19
        // is not speaking.
        val speaking = vad == 1 && volume >= MIC_SPEAKING_VOLUME
        // Only changes are dispatched, so the reducer is not run for each level callback.
        if (speaking != lastLocalSpeaking) {
            lastLocalSpeaking = speaking
            dispatch(VoiceUiEvent.LocalMicSpeaking(speaking))
        }
    }

    internal fun onRemoteAudioVolume(uid: Int, volumeSum: Int) {
        VoiceRtcDiag.d(TAG, "remote volume uid=$uid sum=$volumeSum")
    }

    internal fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        // Stays set for the rest of the attempt; diagnostics report it.
        firstRemoteFrameSeen = true
        VoiceRtcDiag.key(TAG, "first remote audio frame uid=$uid elapsed=$elapsed")
        CallLaunchTimeline.markGreetingHearableOnce("uid=$uid elapsed=$elapsed")
    }

    internal fun onRemoteAudioStatsForHunt(
        rxBitrate: Int,
        frozenTotal: Int,
        frozenDelta: Int,
        frozenRate: Int,
        loss: Int,
        jitter: Int,
        netDelay: Int,
    ) {
        GreetingHoleHunt.onAudioStats(rxBitrate, frozenTotal, frozenDelta, frozenRate, loss, jitter, netDelay)
    }

    // ── token ─────────────────────────────────────────────────────────────────

    /** At most one refresh runs; concurrent callers share its outcome. */
    internal suspend fun refreshTokenSingleFlight(): Boolean {
        // A refresh that is still running is awaited instead of starting another.
        tokenRefreshInFlight?.takeIf { it.isActive }?.let { return it.await() }
        // Started in the manager's scope, so a caller cancelled while waiting does not cancel the
        // refresh the others share.
        val job = scope.async { refreshTokenNow() }
        tokenRefreshInFlight = job
        return job.await()
    }

    private suspend fun refreshTokenNow(): Boolean {
        val attempt = sessionAttempt
        val sid = sessionId ?: return false
        val result = withContext(Dispatchers.IO) { fetchRefreshToken(sid) }
        // A result that arrives after the session changed is dropped without telling the reducer.
        if (attempt != sessionAttempt) return false
        val resp = result.getOrNull()
        val data = resp?.takeIf { it.code == 200 }?.data
        val token = data?.rtc?.token?.takeIf { it.isNotBlank() }
        if (token == null) {
            VoiceRtcDiag.w(TAG, "token refresh failed code=${resp?.code} ex=${result.exceptionOrNull()?.message}")
            // The reducer gets the request id of the failed response, or null when there was no
            // response.
            dispatchNow(VoiceUiEvent.TokenRefreshFailed(resp?.requestId))
            return false
        }
        rtc?.renewToken(token)
        // The new token is kept in preparedRtc, so a join still to come uses it.
        preparedRtc = (preparedRtc ?: data.rtc)?.copy(token = token)
        // The next refresh follows the response's expiry, else the expiry inside its rtc info.
        scheduleNextTokenRefresh(data.expireAt ?: data.rtc.expireAt)
        VoiceRtcDiag.i(TAG, "token refreshed sid=${sid.take(8)}")
        return true
    }

    /** [expireAt] is epoch seconds or milliseconds. */
    private fun scheduleNextTokenRefresh(expireAt: Long?) {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
        val raw = expireAt ?: return
        // Values below 100_000_000_000 are taken as seconds and multiplied by 1000; larger values
        // are already milliseconds.
        val expireMs = if (raw < 100_000_000_000L) raw * 1000L else raw
        // E.g. an expiry ten minutes ahead gives 600_000 - 60_000 = 540_000 ms, and one thirty
        // seconds ahead gives -30_000, raised to 5_000.
        val delayMs = (expireMs - System.currentTimeMillis() - TOKEN_REFRESH_LEAD_MS)
            .coerceAtLeast(TOKEN_REFRESH_MIN_DELAY_MS)
        tokenRefreshJob = scope.launch { scheduleTokenRefresh(delayMs) }
    }

    // ── control plane ─────────────────────────────────────────────────────────

    internal fun c2g(stage: String, detail: String) {
        // Writes the stage and detail to the hunt log under "C2G".
        GreetingHoleHunt.note("C2G", "$stage $detail")
    }

    internal fun maybeSendEventsAck() {
        // Acks only go out on a ready control channel while the pipeline orders events by control
        // sequence.
        if (!controlReady || eventPipeline.seqMode() != RealtimeVoiceEventPipeline.SeqMode.Control) return
        val applied = eventPipeline.lastAppliedSeq()
        // Only forward progress is acked; e.g. with 12 acked and 15 applied, 15 is sent, and a
        // second call at 15 sends nothing.
        if (applied <= lastAckedSeq) return
        if (controlChannel?.sendEventsAck(eventPipeline.lastGeneration(), applied) == true) {
            // Updated only after a successful send, so a failed ack is repeated by the next call.
            lastAckedSeq = applied
        }
    }

    /** Asks the server to replay events after [afterSeq]; retried while the hole stays. */
    internal fun noteControlGap(afterSeq: Long, reason: String) {
        // A request for the same hole while its retry is pending is ignored.
        if (controlGapAfterSeq == afterSeq && controlGapJob?.isActive == true) return
        if (controlGapAfterSeq != afterSeq) controlGapRetries = 0
        controlGapAfterSeq = afterSeq
        // E.g. five replays for one hole have failed: the sixth call resubscribes from the cursor
        // and starts counting again.
        if (controlGapRetries >= CONTROL_GAP_MAX_RETRIES) {
            VoiceRtcDiag.w(TAG, "control gap afterSeq=$afterSeq retries exhausted → resubscribe")
            controlChannel?.sendSubscribe(eventPipeline.lastGeneration(), eventPipeline.lastAppliedSeq())
            controlGapRetries = 0
            return
        }
        controlGapRetries++
        VoiceRtcDiag.i(TAG, "control gap afterSeq=$afterSeq reason=$reason try=$controlGapRetries")
        controlChannel?.sendEventsReplay(eventPipeline.lastGeneration(), afterSeq)
        val attempt = sessionAttempt
        controlGapJob?.cancel()
        controlGapJob = scope.launch {
            delay(CONTROL_GAP_RETRY_MS)
            if (attempt != sessionAttempt) return@launch
            val still = eventPipeline.pendingReplayAfterSeq() ?: return@launch
            // Cleared before the recursive call, since this job is still active and would
            // otherwise trip the same-hole guard; a different hole resets the count.
            controlGapJob = null
            noteControlGap(still, "retry")
        }
    }

    internal fun clearControlGapRetry(reason: String) {
        if (controlGapJob != null) VoiceRtcDiag.d(TAG, "clear control gap retry reason=$reason")
        controlGapJob?.cancel()
        controlGapJob = null
        controlGapAfterSeq = null
        controlGapRetries = 0
    }

    /** A new generation replays its own client actions, so the replay guard starts over. */
    internal fun invalidateConfirmedBizIfStale(reason: String) {
        val generation = eventPipeline.lastGeneration()
        // Only a change of generation clears the guard; the same generation keeps its handled
        // keys.
        if (generation == confirmedBizGeneration) return
        VoiceRtcDiag.d(TAG, "client action guard reset gen=$confirmedBizGeneration → $generation reason=$reason")
        confirmedBizGeneration = generation
        handledClientActionKeys.clear()
    }

    /** After a reconnect, leave the Reconnecting phase once RTC and control are both back. */
    internal fun maybeReconcileReconnectUi(reason: String) {
        val st = _uiState.value
        if (st.phase != VoiceSessionPhase.Reconnecting) return
        // The phase changes only after the engine is joined again and no recovery window is open.
        if (rtc?.isJoined != true || rtcRecoveryStartedElapsed != 0L) return
        if (controlConfigured && !controlReady) return
        VoiceRtcDiag.i(TAG, "reconnect UI reconciled reason=$reason")
        // Dispatched rather than applied at once, so it goes through the reducer after the current
        // step.
        dispatch(VoiceUiEvent.LocalPhase(VoiceSessionPhase.Listening))
    }

    private fun registerNetworkCallback() {
        // Only one callback is registered at a time.
        if (networkCallback != null) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The callback is moved onto the session scope before it touches the control
                // channel.
                scope.launch { kickControlOnNetworkAvailable() }
            }
        }
        // The callback is stored only when registration succeeded, so unregister never drops a
        // callback that was not registered.
        runCatching { cm.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        // Nulled first, so repeated calls do nothing.
        networkCallback = null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching { cm.unregisterNetworkCallback(callback) }
    }

    // ── playback completion ───────────────────────────────────────────────────

    /** Reports playback progress and completion of the bound token to the server. */
    private fun bindPlaybackCompletion(info: VoiceUiEvent.PlaybackCompletionInfo) {
        val tracker = rtc?.turnPlaybackTracker ?: return
        // A binding the tracker refuses starts no loop.
        if (!tracker.bindCompletion(info)) return
        val attempt = sessionAttempt
        // A new binding replaces the loop of the previous one.
        playbackCompletionJob?.cancel()
        playbackCompletionJob = scope.launch {
            while (attempt == sessionAttempt && !tracker.completeAlreadySent()) {
                val snap = tracker.snapshot()
                // Completion wins over progress. Each mark follows only a successful send, so a
                // failed report is tried again on the next tick.
                if (tracker.isCompleteReady()) {
                    if (sendPlaybackCompletion("client_playback_complete", info, snap.playedDurationMs)) {
                        tracker.markCompleteSent()
                    }
                } else if (tracker.shouldSendProgress()) {
                    if (sendPlaybackCompletion("client_playback_progress", info, snap.playedDurationMs)) {
                        tracker.markProgressSent(snap.playedDurationMs)
                    }
                }
                // The loop ends when completion was sent or the attempt changed.
                delay(PLAYBACK_POLL_MS)
            }
        }
    }

    private fun sendPlaybackCompletion(
        type: String,
        info: VoiceUiEvent.PlaybackCompletionInfo,
        playedDurationMs: Int,
    ): Boolean {
        val sid = sessionId ?: return false
        val payload = JSONObject()
            .put("type", type)
            .put("sessionId", sid)
            .put("playbackToken", info.playbackToken)
            .put("playedDurationMs", playedDurationMs)
        // Optional fields go into the payload only when present.
        info.generation?.let { payload.put("generation", it) }
        info.epoch?.let { payload.put("epoch", it) }
        info.turnId?.let { payload.put("turnId", it) }
        info.responseId?.let { payload.put("responseId", it) }
        return sendUplink(payload)
    }

    // ── location ──────────────────────────────────────────────────────────────

    private fun beginVoiceLocationFlow(effect: VoiceUiEffect.BeginLocationResolve) {
        // Location work needs a live session.
        if (sessionId == null) return
        pendingVoiceLocationRequestId = effect.locationRequestId
        pendingVoiceLocationTurnId = effect.turnId
        // A request without its own context id uses the stored one.
        pendingVoiceLocationContextId = effect.locationContextId
            ?: AssistantLocationContextStore.locationContextId(context)
        // The new generation invalidates any earlier flow still running.
        val generation = ++voiceLocationFlowGeneration
        locationScreenOffJob?.cancel()
        VoiceRtcDiag.i(TAG, "location required requestId=${effect.locationRequestId} turnId=${effect.turnId}")
        scope.launch { runVoiceLocationFlow(generation, null) }
    }

    private suspend fun runVoiceLocationFlow(generation: Long, permissionJustResolved: Boolean?) {
        // A flow with no pending request does nothing.
        val expected = pendingVoiceLocationRequestId ?: return
        val result = AssistantLocationPermission.authorizeThenLocateIfNeeded(context, permissionJustResolved)
        // Resolving permission and location suspends, so the result is dropped when the flow or
        // the request changed meanwhile.
        if (generation != voiceLocationFlowGeneration || pendingVoiceLocationRequestId != expected) return
        when (result) {
            is AssistantLocationPermission.ResolveResult.Snapshot -> postVoiceLocationUpdate(
                snapshot = result.payload,
                expectedRequestId = expected,
                flowGeneration = generation,
                eagerRefreshAttempted = permissionJustResolved != null,
            )
            AssistantLocationPermission.ResolveResult.NeedsPermissionPrompt -> {
                // The prompt is requested only on an interactive device; otherwise the screen-off
                // decline job is scheduled instead.
                if (AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(context)) {
                    _locationPermissionRequests.emit(Unit)
                } else {
                    locationScreenOffJob = scope.launch { scheduleVoiceLocationScreenOffDecline(generation, expected) }
                }
            }
        }
    }

    /** The permission prompt was answered (or became unnecessary). */
    internal suspend fun continueVoiceLocationFlow(granted: Boolean) {
        // An answer cancels a pending screen-off decline.
        locationScreenOffJob?.cancel()
        if (pendingVoiceLocationRequestId == null) {
            // No question pending: only tell the session the new permission state.
            val sid = sessionId ?: return
            val snapshot = AssistantLocationPermission.makeSnapshot(
                context,
                AssistantLocationPermission.currentPermissionCode(context),
                "NOT_REQUESTED",
            )
            syncVoiceLocationPermissionOnly(snapshot, sid, AssistantLocationContextStore.locationContextId(context))
            return
        }
        // Continues the current flow with the answer, which also counts as an eager refresh.
        runVoiceLocationFlow(voiceLocationFlowGeneration, granted)
    }

    internal suspend fun postVoiceLocationUpdate(
        snapshot: DeviceLocationPayload,
        expectedRequestId: String?,
        flowGeneration: Long,
        eagerRefreshAttempted: Boolean,
    ) {
        // Three guards: same flow, a known request id, and that id still pending.
        if (flowGeneration != voiceLocationFlowGeneration) return
        val requestId = expectedRequestId ?: return
        if (pendingVoiceLocationRequestId != requestId) return
        val sid = sessionId ?: return
        val contextId = pendingVoiceLocationContextId ?: AssistantLocationContextStore.locationContextId(context)
        // A prompt that was refused or never shown goes up as the user's decline.
        val decision = if (snapshot.status == "NOT_REQUESTED") AssistantLocationUserDecision.DECLINED else null
        VoiceRtcDiag.i(
            TAG,
            "location update requestId=$requestId status=${snapshot.status} perm=${snapshot.permission} eager=$eagerRefreshAttempted",
        )
        // The update goes out on IO; the generation is checked again afterwards, since a newer
        // request may have replaced this one.
        val result = withContext(Dispatchers.IO) {
            updateVoiceLocation(sid, requestId, contextId, snapshot, decision)
        }
        if (flowGeneration != voiceLocationFlowGeneration) return
        val resp = result.getOrNull()
        // A failure is only logged; the request stays pending.
        if (resp == null || resp.code != 200) {
            VoiceRtcDiag.w(TAG, "location update failed code=${resp?.code} ex=${result.exceptionOrNull()?.message}")
            return
        }
        val data = resp.data
        if (shouldResumeAfterLocationUpdate(data?.reason, data?.turnStatus)) {
            // The turn goes on without further location input; its snapshot arrives as an event.
            queryVoiceLocationStatus("post_update")
        }
    }

    internal suspend fun queryVoiceLocationStatus(reason: String) {
        // Only while a request is pending and the session is held.
        val requestId = pendingVoiceLocationRequestId ?: return
        val sid = sessionId ?: return
        val contextId = pendingVoiceLocationContextId ?: AssistantLocationContextStore.locationContextId(context)
        queryVoiceLocationStatus(reason, requestId, contextId, sid)
    }

    internal fun applyVoiceLocationSnapshot(effect: VoiceUiEffect.ApplyLocationSnapshot) {
        val pending = pendingVoiceLocationRequestId
        // A snapshot is stale only when both ids are known and differ; a snapshot without an id is
        // applied.
        if (pending != null && effect.locationRequestId != null && effect.locationRequestId != pending) {
            VoiceRtcDiag.d(TAG, "location snapshot stale requestId=${effect.locationRequestId} pending=$pending")
            return
        }
        val status = effect.turnStatus.trim().uppercase()
        VoiceRtcDiag.i(TAG, "location snapshot status=$status found=${effect.found} reason=${effect.reason}")
        // Only terminal statuses clear the pending request; others are only logged.
        if (status == "COMPLETED" || status == "FAILED" || status == "CANCELLED") {
            clearPendingVoiceLocation(status == "CANCELLED")
            val answer = effect.answerContent?.trim()
            val turnId = effect.turnId
            // A completed answer is added only when no non-blank agent message exists for that
            // turn, so it is not shown twice.
            if (status == "COMPLETED" && !answer.isNullOrEmpty() &&
                _uiState.value.messages.none { it.role == AIConvMessage.Role.AGENT && it.turnId == turnId && it.content.isNotBlank() }
            ) {
                dispatch(VoiceUiEvent.AssistantEnd(-1, answer, turnId))
            }
        }
    }

    internal fun clearPendingVoiceLocation(cancelled: Boolean) {
        if (pendingVoiceLocationRequestId != null) {
            VoiceRtcDiag.d(TAG, "clear pending location cancelled=$cancelled")
        }
        pendingVoiceLocationRequestId = null
        pendingVoiceLocationTurnId = null
        pendingVoiceLocationContextId = null
        // Bumping the generation makes every running flow drop its result.
        voiceLocationFlowGeneration++
        locationScreenOffJob?.cancel()
        locationScreenOffJob = null
    }

    // ── diagnostics ───────────────────────────────────────────────────────────

    private fun currentHear(): Boolean = lastHear == true

    private fun liveSnapshot(): GreetingHoleHunt.Live? {
        // Without an engine there is nothing live to report.
        val facade = rtc ?: return null
        val st = _uiState.value
        // The routing is reported only once the engine has confirmed it; otherwise it is null.
        return GreetingHoleHunt.Live(
            context = context,
            routing = facade.currentAudioRouting().takeIf { facade.hasConfirmedAudioRoute() },
            hear = currentHear(),
            remoteAgentMuted = facade.isRemoteAgentMuted,
            localMicMuted = facade.isLocalMicMuted,
            micTrackPublished = facade.isMicTrackPublished,
            glassesIoLocked = AssistantRtcAudioRoutePin.isOutputLockedUntilListening,
            playbackRouteReady = isPlaybackRouteReady(),
            playbackReadySent = playbackReadySent,
            firstFrameSeen = firstRemoteFrameSeen,
            interruptMute = st.isAgentAudioMutedByInterrupt,
            userMute = _isMuted.value,
            wifiLockHeld = false,
            phase = st.phase.name,
            conv = _state.value.name,
        )
    }

    @SuppressLint("MissingPermission")
    private fun diagSnap(): GreetingAudioDiag.Snap {
        val facade = rtc
        return GreetingAudioDiag.snap(
            context = context,
            routing = facade?.currentAudioRouting(),
            hear = currentHear(),
            playbackRouteReady = isPlaybackRouteReady(),
            playbackReadySent = playbackReadySent,
            firstFrameSeen = firstRemoteFrameSeen,
            phase = _uiState.value.phase.name,
            convState = _state.value.name,
        )
    }
}
