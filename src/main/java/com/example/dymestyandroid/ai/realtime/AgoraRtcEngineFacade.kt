/*
 * Wraps one RtcEngine for a realtime voice session with a remote agent. initialize creates and
 * configures the engine with playback globally muted, and join enters the channel as a broadcaster
 * using the caller's microphone state. leaveAndRelease tears everything down and sets released,
 * which stops every later callback. Engine events reach eventHandler, are filtered to the agent
 * uid where relevant, traced, and forwarded to Listener. Agent audio becomes audible only once
 * setAgentPlaybackVolume restores the global gain, and turnPlaybackTracker judges audibility from
 * that volume, remote mute, bridge hold and playbackRoute readiness. Uplink has three gates:
 * recordFrameMuted for captured frames, localMicMuted for the stream, and micTrackPublished for
 * the track.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.os.Build
import android.os.SystemClock

import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot
import com.example.dymestyandroid.audio.AssistantRtcAudioRoutePin
import com.example.dymestyandroid.audio.BluetoothScoController

import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Calls must go initialize, then join, then leaveAndRelease. After release the instance is spent,
 * because initialize returns early once released is true and released is never cleared.
 */
@Suppress("DEPRECATION")
class AgoraRtcEngineFacade(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Each method is called from eventHandler only after its released check. The methods with
     * empty default bodies are optional for implementers.
     */
    interface Listener {
        fun onJoinedChannel(channel: String, uid: Int, elapsed: Int)
        fun onUserJoined(uid: Int)
        fun onTokenPrivilegeWillExpire(token: String?)
        fun onConnectionStateChanged(state: Int, reason: Int)
        /**
         * eventHandler always passes the real reason, so the -1 default applies only to other
         * callers.
         */
        fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int = -1)
        fun onAudioRouteChanged(routing: Int)
        fun onDataStreamMessage(uid: Int, data: ByteArray)
        fun onError(err: Int)
        fun onLocalAudioVolume(volume: Int, vad: Int = 0) {}
        fun onRemoteAudioVolume(uid: Int, volume: Int) {}
        fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {}
        /** 远端 Agent 音频统计：码率、卡顿、丢包、抖动、网络时延 */
        fun onRemoteAudioStatsForHunt(
            rxBitrate: Int,
            frozenTotal: Int,
            frozenDelta: Int,
            frozenRate: Int,
            loss: Int,
            jitter: Int,
            netDelay: Int,
        ) {}
    }

    /**
     * Null before initialize and after leaveAndRelease. It is written under lifecycleLock but read
     * without the lock everywhere else, so every public method null-checks it first.
     */
    private var engine: RtcEngine? = null
    /**
     * Serializes initialize against leaveAndRelease, so engine creation and teardown never
     * interleave.
     */
    private val lifecycleLock = Any()
    internal val audioTrace = RtcAudioChainTrace(context)
    /**
     * SupervisorJob keeps one failing child, such as a bringup job or a trace event, from
     * cancelling the others. The scope is cancelled in leaveAndRelease, so nothing launched
     * afterwards runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * -1 means no data stream. sendDataMessage refuses to send while this value is negative.
     */
    private var dataStreamId: Int = -1
    @Volatile
    private var released: Boolean = false
    @Volatile
    private var currentRouting: Int = Int.MIN_VALUE
    @Volatile
    private var audioRouteCallbackSeen: Boolean = false
    /**
     * Replaced with a normalized rate by updateAssistantOutputSampleRate. initialize and
     * reapplyAudioParams pass it to applyAiAudioParams.
     */
    private var assistantOutputSampleRate: Int = 16000
    @Volatile
    private var playbackReadySent: Boolean = false
    /**
     * True only between onJoinChannelSuccess and the next join or release. HFP requests and
     * setAgentPlaybackVolume refuse to act while it is false.
     */
    private val joined: AtomicBoolean = AtomicBoolean(false)
    // 上行流默认静音，join 时按调用方传入的状态设置。
    @Volatile
    private var localMicMuted: Boolean = true
    /**
     * Mirrors the last publishMicrophoneTrack value sent to the engine. The bridge-hold methods
     * set it without checking the engine's return value.
     */
    private var micTrackPublished: Boolean = false
    @Volatile
    private var agentUid: Int = 0
    @Volatile
    private var lastRemoteAgentMuted: Boolean? = null
    @Volatile
    private var lastAgentPlaybackVolume: Int? = null
    @Volatile
    private var globalPlaybackGainRestored: Boolean = false
    /**
     * Set by initialize and reapplyAudioParams; it is read only in the route trace.
     */
    private var lastAppliedNearField: Boolean? = null
    @Volatile
    private var bridgeHoldMicUnpublished: Boolean = false
    @Volatile
    private var glassesConnected: Boolean = false
    /**
     * Capture gate read by firstPcmProbe through captureMutedProvider. It is independent of the
     * stream mute held in localMicMuted.
     */
    private val recordFrameMuted = AtomicBoolean(false)
    /**
     * One-shot guard for requestHfpRouteOnce. A ROUTE_NOT_READY result clears it so the retry can
     * go through, and reassert, setGlassesConnected and release also clear it.
     */
    private val hfpRouteRequested = AtomicBoolean(false)
    /**
     * At most one bringup coroutine runs, because each start cancels the previous job.
     */
    private var hfpBringupJob: Job? = null
    /**
     * Combines the joined state, the glasses connection, the RTC route and the system connection
     * into isReady. isPlaybackRouteReady and the tracker read that value.
     */
    private val playbackRoute = AssistantRtcPlaybackRoute()
    val turnPlaybackTracker = TurnPlaybackTracker {
        // 可听判定：音量非零、远端 Agent 未静音、未处于桥接保持且播放路由就绪。
        playbackAudible &&
            lastRemoteAgentMuted != true &&
            !bridgeHoldMicUnpublished &&
            isPlaybackRouteReady()
    }

    /**
     * -1 means no baseline. The first agent stats after construction or release therefore report a
     * frozen delta of 0.
     */
    private var lastRemoteFrozenTimeMs: Int = -1

    @Volatile
    private var playbackAudible: Boolean = false
    // AI 播放链路 PCM 诊断探针；阶段事件在 scope 上异步上报。
    private val firstPcmProbe = RtcFirstPcmProbe(
        agentUid = { agentUid },
        report = { stage, detail ->
            scope.launch { audioTrace.event(stage, detail) }
        },
        turnPlayback = turnPlaybackTracker,
        shouldZeroRecordFrame = { recordFrameMuted.get() },
    )

    /**
     * Every override returns first when released is set. SDK callbacks that arrive after
     * leaveAndRelease therefore never reach the listener or the trace.
     */
    private val eventHandler: IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            if (released) return
            VoiceRtcDiag.d(TAG, "onJoinChannelSuccess channel=$channel uid=$uid elapsed=$elapsed")
            audioTrace.event("joined", "channel=$channel uid=$uid elapsed=$elapsed")
            // joined is updated before playbackRoute and the readiness check, so
            // isPlaybackRouteReady already reflects the join when bringup is decided.
            joined.set(true)
            playbackRoute.setJoined(true)
            if (glassesConnected && !isPlaybackRouteReady()) {
                startHfpBringupStateMachine()
            }
            // A null channel name is forwarded as an empty string.
            listener.onJoinedChannel(channel.orEmpty(), uid, elapsed)
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            if (released) return
            VoiceRtcDiag.d(TAG, "onUserJoined uid=$uid agentUid=$agentUid")
            listener.onUserJoined(uid)
            // Only the agent's arrival, never another user's, produces the playback-ready hint.
            if (uid == agentUid) {
                maybeSendPlaybackReadyHint()
            }
        }

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            if (released) return
            VoiceRtcDiag.d(TAG, "onRemoteAudioStateChanged uid=$uid state=$state reason=$reason")
            audioTrace.event("remote_state", "uid=$uid state=$state reason=$reason elapsed=$elapsed")
            listener.onRemoteAudioStateChanged(uid, state, reason)
            // The hint also fires when the agent's audio starts decoding, which covers an agent
            // that joined before this user did.
            if (uid == agentUid && state == Constants.REMOTE_AUDIO_STATE_DECODING) {
                maybeSendPlaybackReadyHint()
            }
        }

        override fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {
            if (released) return
            VoiceRtcDiag.d(TAG, "onStreamMessage uid=$uid streamId=$streamId bytes=${data?.size ?: 0}")
            // Null payloads are dropped rather than forwarded as empty arrays.
            data?.let { listener.onDataStreamMessage(uid, it) }
        }

        override fun onAudioRouteChanged(routing: Int) {
            if (released) return
            // This trace runs before currentRouting is overwritten, so "previous" is the old
            // route.
            audioTrace.event(
                "route_callback",
                "previous=$currentRouting next=$routing " +
                    "locked=${AssistantRtcAudioRoutePin.isOutputLockedUntilListening} " +
                    "lastNearField=$lastAppliedNearField",
            )
            currentRouting = routing
            // Only the Bluetooth headset route counts as ready on the RTC side. Any other route,
            // or a route that is still not ready overall, tells the tracker that output is
            // unavailable. For example, a switch to the speaker in the middle of a turn ends it as
            // unheard.
            playbackRoute.onRtcRoute(routing == Constants.AUDIO_ROUTE_HEADSETBLUETOOTH)
            if (routing != Constants.AUDIO_ROUTE_HEADSETBLUETOOTH || !isPlaybackRouteReady()) {
                turnPlaybackTracker.onOutputUnavailable()
            }
            // Set after currentRouting, so a later reapplyAudioParams can compute near-field from
            // a real route.
            audioRouteCallbackSeen = true
            val nearField = RealtimeVoiceAudioParams.isNearFieldRoute(routing)
            val routeName = RealtimeVoiceAudioParams.audioRouteName(routing)
            VoiceRtcDiag.key(
                TAG,
                "AUDIO_ROUTE where=$routeName routing=$routing nearField=$nearField " +
                    "glasses=${RealtimeVoiceAudioParams.isGlassesPlaybackRoute(routing)}",
            )
            // 10 = A2DP
            if (routing == 10 && glassesConnected) {
                // Only logs here; correcting the route is left to startHfpBringupStateMachine.
                VoiceRtcDiag.d(TAG, "AUDIO_ROUTE A2DP with glasses → bringup state machine owns correction")
            }
            listener.onAudioRouteChanged(routing)
        }

        override fun onTokenPrivilegeWillExpire(token: String?) {
            if (released) return
            VoiceRtcDiag.w(TAG, "onTokenPrivilegeWillExpire")
            listener.onTokenPrivilegeWillExpire(token)
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            if (released) return
            VoiceRtcDiag.d(TAG, "onConnectionStateChanged state=$state reason=$reason")
            listener.onConnectionStateChanged(state, reason)
        }

        override fun onError(err: Int) {
            if (released) return
            VoiceRtcDiag.e(TAG, "RtcEngine onError=$err")
            listener.onError(err)
        }

        override fun onAudioPublishStateChanged(
            channel: String?,
            oldState: Int,
            newState: Int,
            elapseSinceLastState: Int,
        ) {
            if (released) return
            audioTrace.event(
                "audio_publish_state",
                "old=$oldState new=$newState elapsedMs=$elapseSinceLastState " +
                    "muted=$localMicMuted published=$micTrackPublished",
            )
        }

        override fun onLocalAudioStateChanged(state: Int, error: Int) {
            if (released) return
            audioTrace.event("local_audio_state", "state=$state error=$error")
        }

        override fun onLocalAudioStats(stats: IRtcEngineEventHandler.LocalAudioStats?) {
            if (released || stats == null) return
            audioTrace.event(
                "local_stats",
                "sr=${stats.sentSampleRate} channels=${stats.numChannels} kbps=${stats.sentBitrate} " +
                    "loss=${stats.txPacketLossRate} deviceDelay=${stats.audioDeviceDelay} " +
                    "muted=$localMicMuted published=$micTrackPublished",
            )
        }

        override fun onAudioVolumeIndication(
            speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>?,
            totalVolume: Int,
        ) {
            if (released) return
            // The uid 0 entry is the local user. When it is absent, volume 0 and vad 0 are
            // reported.
            val local = speakers.orEmpty().firstOrNull { it.uid == 0 }
            listener.onLocalAudioVolume(local?.volume ?: 0, local?.vad ?: 0)
            // The agent's level is forwarded only when it is above 0, so silent reports never
            // reach the probe or the listener.
            speakers.orEmpty()
                .firstOrNull { it.uid == agentUid && it.volume > 0 }
                ?.let {
                    firstPcmProbe.onRemoteVolume(it.uid, it.volume)
                    listener.onRemoteAudioVolume(it.uid, it.volume)
                }
        }

        override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
            // First frames from any uid other than the agent are ignored.
            if (released || uid != agentUid) return
            audioTrace.event("first_remote_frame", "uid=$uid elapsed=$elapsed")
            VoiceRtcDiag.key(TAG, "AUDIO_REMOTE firstFrame uid=$uid elapsed=${elapsed}ms")
            listener.onFirstRemoteAudioFrame(uid, elapsed)
        }

        override fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats?) {
            if (released || stats == null || stats.uid != agentUid) return
            // Worked example: a previous total of 1200 ms and a new total of 1500 ms give a delta
            // of 300. The first report after a reset gives 0 because the baseline is -1.
            val delta = if (lastRemoteFrozenTimeMs >= 0) {
                stats.totalFrozenTime - lastRemoteFrozenTimeMs
            } else {
                0
            }
            lastRemoteFrozenTimeMs = stats.totalFrozenTime
            VoiceRtcDiag.i(
                TAG,
                "AUDIO_STATS uid=${stats.uid}" +
                    " rxBitrate=${stats.receivedBitrate}kbps" +
                    " frozenTotal=${stats.totalFrozenTime}ms" +
                    " frozenDelta=+${delta}ms" +
                    " frozenRate=${stats.frozenRate}%" +
                    " loss=${stats.audioLossRate}%" +
                    " jitter=${stats.jitterBufferDelay}ms" +
                    " netDelay=${stats.networkTransportDelay}ms" +
                    " sr=${stats.receivedSampleRate} channels=${stats.numChannels}" +
                    " quality=${stats.quality}",
            )
            listener.onRemoteAudioStatsForHunt(
                rxBitrate = stats.receivedBitrate,
                frozenTotal = stats.totalFrozenTime,
                frozenDelta = delta,
                frozenRate = stats.frozenRate,
                loss = stats.audioLossRate,
                jitter = stats.jitterBufferDelay,
                netDelay = stats.networkTransportDelay,
            )
        }
    }

    /**
     * Only logs. The session sends playback_ready and records it through markPlaybackReadySent.
     */
    private fun maybeSendPlaybackReadyHint() {
        if (playbackReadySent) return
        // 仅记录日志；playback_ready 由会话侧发送，并通过 markPlaybackReadySent() 标记。
        VoiceRtcDiag.d(TAG, "agent audio track available, waiting session playback_ready")
    }

    /**
     * Reads the process-wide AssistantAudioRouteSnapshot state. Both scoObserved and raw print the
     * same scoOn field.
     */
    private fun audioSnap(label: String) {
        audioTrace.event(
            label,
            "engine=${engine?.let { System.identityHashCode(it) }} route=$currentRouting " +
                "routeSeen=$audioRouteCallbackSeen sr=$assistantOutputSampleRate",
        )
        val s = AssistantAudioRouteSnapshot.state
        VoiceRtcDiag.key(
            TAG,
            "AUDIO_INIT $label mode=${s.mode} scoObserved=${s.scoOn} raw=${s.scoOn} " +
                "state=${s.connection} sampleAgeMs=${s.observationAgeMs()} " +
                "scoActive=${BluetoothScoController.isActive()} " +
                "speaker=${s.speakerOn}",
        )
    }

    /**
     * Idempotent: it returns after release or when an engine already exists. The engine field is
     * assigned only at the end, so the other methods see null until configuration finishes.
     */
    fun initialize(appId: String) {
        synchronized(lifecycleLock) {
            if (released) return
            if (engine != null) {
                VoiceRtcDiag.d(TAG, "initialize skip: engine already exists")
                return
            }
            // The trace starts before the engine is created, so every audioSnap along the way is
            // recorded.
            audioTrace.start(scope)
            audioTrace.event(
                "initialize",
                "sdk=${runCatching { RtcEngine.getSdkVersion() }.getOrElse { "unavailable" }} " +
                    "android=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER}/${Build.MODEL} " +
                    "gain=$PLAYBACK_SIGNAL_VOLUME",
            )
            audioSnap("before_create")
            val appContext = context.applicationContext
            val config = RtcEngineConfig().apply {
                mContext = appContext
                mAppId = appId
                mEventHandler = eventHandler
                mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                // 10 = AI_CLIENT 场景
                mAudioScenario = 10
                // 全球接入区（GLOB）
                mAreaCode = -1
            }
            VoiceRtcDiag.i(
                TAG,
                "initialize areaCode=GLOB(${config.mAreaCode}) appId=${appId.take(8)}… " +
                    "scenario=AI_CLIENT profile=SPEECH_STANDARD",
            )
            val created = RtcEngine.create(config)
            audioTrace.event("engine_created", "engine=${System.identityHashCode(created)}")
            audioSnap("after_create")
            created.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
            audioSnap("after_setClientRole")
            audioTrace.event("setAudioProfile", "profile=SPEECH_STANDARD ret=${created.setAudioProfile(Constants.AUDIO_PROFILE_SPEECH_STANDARD)}")
            audioSnap("after_setAudioProfile")

            // 采集增益固定；远端播放先全局静音，由 setAgentPlaybackVolume 恢复。
            created.adjustRecordingSignalVolume(RECORDING_SIGNAL_VOLUME)
            // Global playback starts at 0, so nothing from the channel is heard until
            // setAgentPlaybackVolume restores PLAYBACK_SIGNAL_VOLUME.
            val muteGain = 0
            val gainRet = created.adjustPlaybackSignalVolume(muteGain)
            VoiceRtcDiag.key(TAG, "AUDIO_GAIN stage=initialize global=$muteGain ret=$gainRet")
            RealtimeVoiceAudioParams.applyBaseAiAudio(created)
            audioSnap("after_base_params")

            // Near-field is used only if a route callback has already set a near-field route.
            // Otherwise far-field parameters apply until reapplyAudioParams runs.
            val nearField = audioRouteCallbackSeen && RealtimeVoiceAudioParams.isNearFieldRoute(currentRouting)
            lastAppliedNearField = nearField
            RealtimeVoiceAudioParams.applyAiAudioParams(created, nearField, assistantOutputSampleRate)
            audioSnap("after_ai_params")
            // Each raw-frame setup is wrapped in runCatching, so an exception is traced and the
            // rest of initialization continues. 960 samples at 48000 Hz mono is 20 ms per
            // callback.
            runCatching {
                created.setRecordingAudioFrameParameters(
                    48000,
                    1,
                    Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE,
                    960,
                )
            }.onSuccess { ret ->
                audioTrace.event(
                    "pcm_record_config",
                    "ret=$ret position=record sr=48000 channels=1 samples=960 mode=read_write",
                )
            }.onFailure { err ->
                audioTrace.event("pcm_record_config_failed", "error=${err.javaClass.simpleName}")
            }
            runCatching {
                // Configures per-user frames before mixing, which lets the probe see the agent's
                // audio separately from the mix.
                created.setPlaybackAudioFrameBeforeMixingParameters(
                    48000,
                    1,
                )
            }.onSuccess { ret ->
                audioTrace.event(
                    "pcm_probe_config",
                    "ret=$ret position=before_mixing sr=48000 channels=1",
                )
            }.onFailure { err ->
                audioTrace.event("pcm_probe_config_failed", "error=${err.javaClass.simpleName}")
            }
            runCatching {
                // Mixed playback frames are read-only, so the probe can observe them but not
                // change them.
                created.setPlaybackAudioFrameParameters(
                    48000,
                    1,
                    Constants.RAW_AUDIO_FRAME_OP_MODE_READ_ONLY,
                    960,
                )
            }.onSuccess { ret ->
                audioTrace.event(
                    "pcm_playback_config",
                    "ret=$ret position=playback sr=48000 channels=1 samples=960",
                )
            }.onFailure { err ->
                audioTrace.event("pcm_playback_config_failed", "error=${err.javaClass.simpleName}")
            }
            // Registered after all three frame formats are set. One observer serves the record,
            // before-mixing and playback positions.
            runCatching { created.registerAudioFrameObserver(firstPcmProbe) }
                .onSuccess { ret ->
                    audioTrace.event("pcm_probe_register", "ret=$ret position=record|before_mixing|playback")
                }
                .onFailure { err ->
                    audioTrace.event("pcm_probe_register_failed", "error=${err.javaClass.simpleName}")
                }

            // A negative result leaves dataStreamId below 0, and sendDataMessage then returns
            // false.
            dataStreamId = created.createDataStream(true, true)
            VoiceRtcDiag.i(
                TAG,
                "engine initialized dataStreamId=$dataStreamId speakerphone=false",
            )
            // Published last, so a half-configured engine is never visible to other methods.
            engine = created
        }
    }

    fun join(
        channel: String,
        token: String,
        userUid: Int,
        agentUid: Int,
        publishMic: Boolean = true,
        micMuted: Boolean = false,
    ) {
        // Throws IllegalStateException before initialize and after release.
        val eng = checkNotNull(engine) { "RtcEngine not initialized" }
        // Per-session playback state is reset first, so a rejoin starts inaudible with the global
        // gain muted.
        lastAgentPlaybackVolume = null
        globalPlaybackGainRestored = false
        playbackAudible = false
        // Set before joinChannel so that callbacks from the new channel are filtered against the
        // new agent.
        this.agentUid = agentUid
        playbackReadySent = false
        // Stays false until onJoinChannelSuccess, which blocks HFP requests and volume restore
        // during the join.
        joined.set(false)
        playbackRoute.setJoined(false)
        audioSnap("join_begin")
        // Re-mutes global playback, because a previous session may have restored the gain. This
        // matches globalPlaybackGainRestored being cleared above.
        val ret = eng.adjustPlaybackSignalVolume(0)
        VoiceRtcDiag.key(TAG, "AUDIO_GAIN stage=join global=0 ret=$ret")
        audioSnap("join_before_joinChannel")

        // 以主播角色加入，只订阅音频。
        val opts = ChannelMediaOptions().apply {
            channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
            clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
            publishMicrophoneTrack = publishMic
            publishCameraTrack = false
            autoSubscribeAudio = true
            autoSubscribeVideo = false
        }

        // The stream mute is applied before joining, so the first publish already follows the
        // caller's state. If it fails, join throws before joinChannel, and localMicMuted is left
        // unchanged.
        val muteRet = eng.muteLocalAudioStream(micMuted)
        audioTrace.event(
            "muteLocalAudioStream",
            "source=join_user_state muted=$micMuted ret=$muteRet",
        )
        if (muteRet != Constants.ERR_OK) {
            throw IllegalStateException("Initial microphone state failed: $muteRet")
        }
        localMicMuted = micMuted

        val joinRet = eng.joinChannel(token, channel, userUid, opts)
        audioSnap("join_after_joinChannel")
        VoiceRtcDiag.i(
            TAG,
            "joinChannel ret=$joinRet channel=$channel userUid=$userUid agentUid=$agentUid " +
                "publishMic=$publishMic tokenLen=${token.length}",
        )
        // When this throws, localMicMuted already holds the requested state, and joined stays
        // false.
        if (joinRet != Constants.ERR_OK) throw IllegalStateException("joinChannel failed: $joinRet")

        audioTrace.event("enableLocalAudio", "enabled=true ret=${eng.enableLocalAudio(true)}")
        audioSnap("join_after_enableLocalAudio")
        eng.adjustRecordingSignalVolume(RECORDING_SIGNAL_VOLUME)
        // 加入后上报初始上行发布状态
        GreetingHoleHunt.onLocalPublish(
            publishMic && !micMuted && !recordFrameMuted.get(),
            "join streamMuted=$micMuted recordMuted=${recordFrameMuted.get()}",
        )
        // Clears any all-remote mute left over, for example from a bridge hold.
        eng.muteAllRemoteAudioStreams(false)
        VoiceRtcDiag.key(
            TAG,
            "AUDIO_JOIN muteAllRemote=false publishMicTrack=$publishMic " +
                "localMuted=$localMicMuted recordMuted=${recordFrameMuted.get()} " +
                "mutePolicy=record_zero_or_stop_uplink " +
                "routing=$currentRouting routeSeen=$audioRouteCallbackSeen",
        )
        // 记录麦克风轨道是否已随 join 发布
        micTrackPublished = publishMic
        // Requests volume reports every 100 ms with smoothing 3 and VAD enabled. These reports
        // feed onAudioVolumeIndication.
        eng.enableAudioVolumeIndication(100, 3, true)
    }

    /**
     * 0 means no reassert has happened yet. It is reset on release, so the first reassert in a new
     * session is never debounced.
     */
    @Volatile
    private var lastHfpReassertElapsed: Long = 0L

    /**
     * 回前台时重新请求 HFP 路由；最小间隔内的重复调用被去抖并返回 0。
     * @return setRouteInCommunicationMode 返回值；engine 为空或未加入频道时返回 -1。
     */
    fun reassertHfpAfterForeground(reason: String): Int {
        val eng = engine ?: run {
            VoiceRtcDiag.w(TAG, "reassertHfpAfterForeground skip engine=null reason=$reason")
            return -1
        }
        if (!joined.get()) {
            VoiceRtcDiag.i(TAG, "reassertHfpAfterForeground skip not_joined reason=$reason")
            return -1
        }
        val now = SystemClock.elapsedRealtime()
        // Worked example: a call at elapsed 10000 passes. A call at 11000 is only 1000 ms later,
        // under 1500, so it returns 0. A call at 11600 passes again.
        if (now - lastHfpReassertElapsed < HFP_REASSERT_MIN_INTERVAL_MS) {
            VoiceRtcDiag.i(
                TAG,
                "reassertHfpAfterForeground debounce reason=$reason elapsedMs=${now - lastHfpReassertElapsed}",
            )
            return 0
        }
        lastHfpReassertElapsed = now
        // The guard is cleared before the request. Afterwards, not-ready leaves it clear so
        // bringup can still retry, and any other result marks it requested so requestHfpRouteOnce
        // skips.
        hfpRouteRequested.set(false)
        VoiceRtcDiag.key(
            TAG,
            "HFP_REASSERT reason=$reason route=${RealtimeVoiceAudioParams.audioRouteName(currentRouting)}",
        )
        val ret = eng.setRouteInCommunicationMode(Constants.AUDIO_ROUTE_HEADSETBLUETOOTH)
        VoiceRtcDiag.i(TAG, "reassertHfpAfterForeground reason=$reason ret=$ret")
        if (ret == ROUTE_NOT_READY) {
            hfpRouteRequested.set(false)
        } else if (ret == Constants.ERR_OK) {
            hfpRouteRequested.set(true)
        } else {
            hfpRouteRequested.set(true)
        }
        return ret
    }

    /**
     * compareAndSet makes this one-shot until the flag is cleared. A skipped call returns ERR_OK
     * without touching the engine, while a missing engine clears the flag and returns -1.
     */
    private fun requestHfpRouteOnce(reason: String): Int {
        if (!hfpRouteRequested.compareAndSet(false, true)) {
            VoiceRtcDiag.d(TAG, "requestAgoraHfpRoute skip already_requested reason=$reason")
            return Constants.ERR_OK
        }
        val ret = synchronized(lifecycleLock) {
            val eng = engine ?: run {
                hfpRouteRequested.set(false)
                VoiceRtcDiag.w(TAG, "requestAgoraHfpRoute skip engine=null reason=$reason")
                return -1
            }
            eng.setRouteInCommunicationMode(Constants.AUDIO_ROUTE_HEADSETBLUETOOTH)
        }
        VoiceRtcDiag.i(TAG, "requestAgoraHfpRoute reason=$reason ret=$ret")
        if (ret == ROUTE_NOT_READY) {
            hfpRouteRequested.set(false)
        }
        return ret
    }

    /**
     * Preconditions are checked inside the coroutine because state can change between launch and
     * run. There is one request, plus one retry after ROUTE_NOT_READY_RETRY_DELAY_MS, and that
     * retry happens only on a not-ready result.
     */
    private fun startHfpBringupStateMachine() {
        hfpBringupJob?.cancel()
        hfpBringupJob = scope.launch {
            if (released || !joined.get() || !glassesConnected) return@launch
            if (isPlaybackRouteReady()) {
                VoiceRtcDiag.i(TAG, "HFP bringup: RTC route already ready")
                return@launch
            }
            VoiceRtcDiag.key(
                TAG,
                "HFP_REQUEST route=${RealtimeVoiceAudioParams.audioRouteName(currentRouting)}",
            )
            val ret = requestHfpRouteOnce("bringup_after_join")
            // Any other result, including ERR_OK and other errors, ends the job without a retry.
            if (ret != ROUTE_NOT_READY) return@launch
            delay(ROUTE_NOT_READY_RETRY_DELAY_MS)
            // Re-checked after the delay, because release, leaving the channel, glasses
            // disconnecting or the route becoming ready all make the retry unnecessary.
            if (released || !joined.get() || !glassesConnected || isPlaybackRouteReady()) return@launch
            requestHfpRouteOnce("bringup_not_ready_retry")
        }
    }

    /**
     * Its only effect here is to silence maybeSendPlaybackReadyHint until join or reset.
     */
    fun markPlaybackReadySent() {
        playbackReadySent = true
        VoiceRtcDiag.d(TAG, "markPlaybackReadySent")
    }

    fun resetPlaybackReadySent() {
        playbackReadySent = false
        VoiceRtcDiag.d(TAG, "resetPlaybackReadySent")
    }

    /**
     * Returns false when there is no engine, no stream, or a send failure. The JSON is mirrored to
     * VoiceRtcLogger first, and a payload that fails to parse there is only logged and still sent.
     */
    fun sendDataMessage(json: String): Boolean {
        val eng = engine
        if (eng == null) {
            VoiceRtcDiag.w(TAG, "sendDataMessage fail: engine null")
            return false
        }
        if (dataStreamId < 0) {
            VoiceRtcDiag.w(TAG, "sendDataMessage fail: dataStreamId=$dataStreamId")
            return false
        }
        // 事件镜像（best-effort，失败不影响发送）
        runCatching { VoiceRtcLogger.up(JSONObject(json)) }.onFailure {
            VoiceRtcDiag.w(TAG, "VoiceRtcLogger.up failed: ${it.message}")
        }
        // Encoded as UTF-8. The byte count, not the character count, is what gets logged.
        val bytes = json.toByteArray(Charsets.UTF_8)
        val ret = eng.sendStreamMessage(dataStreamId, bytes)
        if (ret != Constants.ERR_OK) {
            VoiceRtcDiag.e(
                TAG,
                "sendStreamMessage failed ret=$ret bytes=${bytes.size} payload=${VoiceRtcDiag.preview(json, 200)}",
            )
            return false
        }
        VoiceRtcDiag.d(
            TAG,
            "sendStreamMessage ok bytes=${bytes.size} payload=${VoiceRtcDiag.preview(json, 200)}",
        )
        return true
    }

    fun renewToken(token: String) {
        VoiceRtcDiag.d(TAG, "renewToken len=${token.length}")
        // Silently a no-op when no engine exists.
        engine?.renewToken(token)
    }

    /** 设远端 Agent 播放音量（0-100），与全局播放增益叠加 */
    @Synchronized
    fun setAgentPlaybackVolume(volume: Int): Boolean {
        // Returns false without an engine and changes no state.
        val eng = engine ?: return false
        // Examples: 150 becomes 100 and -5 becomes 0.
        val clamped = volume.coerceIn(0, 100)
        if (clamped == 0) {
            playbackAudible = false
        }
        // Before join, or while the agent is unknown, the global gain is forced to 0. The call
        // reports success only if 0 was requested, so a request of 60 at this point returns false
        // and must be retried after join.
        if (agentUid == 0 || !joined.get()) {
            globalPlaybackGainRestored = false
            playbackAudible = false
            val ret = eng.adjustPlaybackSignalVolume(0)
            audioTrace.event("startup_playback_mute", "ret=$ret")
            return ret == Constants.ERR_OK && clamped == 0
        }
        // Repeating the current volume after the gain is restored returns true without any engine
        // call.
        if (lastAgentPlaybackVolume == clamped && globalPlaybackGainRestored) {
            return true
        }
        // The per-user volume is applied first, and the global gain is lifted only after it
        // succeeds.
        val ret = eng.adjustUserPlaybackSignalVolume(agentUid, clamped)
        if (ret != Constants.ERR_OK) {
            // 目标为静音但设置失败时，回退为全局静音。
            if (clamped == 0) {
                globalPlaybackGainRestored = false
                eng.adjustPlaybackSignalVolume(0)
            }
            audioTrace.event("user_playback_volume_failed", "uid=$agentUid volume=$clamped ret=$ret")
            return false
        }
        // The first success after join lifts the global gain from 0 to PLAYBACK_SIGNAL_VOLUME. If
        // that fails, the flag stays false and the next call tries again.
        if (!globalPlaybackGainRestored) {
            val gainRet = eng.adjustPlaybackSignalVolume(PLAYBACK_SIGNAL_VOLUME)
            audioTrace.event("restore_playback_gain", "global=$PLAYBACK_SIGNAL_VOLUME ret=$gainRet")
            if (gainRet != Constants.ERR_OK) return false
            globalPlaybackGainRestored = true
        }
        lastAgentPlaybackVolume = clamped
        // Feeds the audibility check in turnPlaybackTracker.
        playbackAudible = clamped > 0
        audioTrace.event("user_playback_volume", "uid=$agentUid volume=$clamped ret=$ret")
        return true
    }

    /**
     * The desired state is recorded even while agentUid is 0, so the tracker sees it. The native
     * per-user mute is re-sent even when the state is unchanged.
     */
    fun muteRemoteAgent(muted: Boolean) {
        val eng = engine ?: run {
            VoiceRtcDiag.w(TAG, "muteRemoteAgent skip: engine null muted=$muted")
            return
        }
        val unchanged = lastRemoteAgentMuted == muted
        if (agentUid != 0) {
            if (!unchanged) {
                lastRemoteAgentMuted = muted
                VoiceRtcDiag.key(TAG, "AUDIO_RTC muteRemoteAgent uid=$agentUid muted=$muted")
            } else {
                VoiceRtcDiag.d(
                    TAG,
                    "muteRemoteAgent uid=$agentUid muted=$muted (unchanged)",
                )
            }
            eng.muteRemoteAudioStream(agentUid, muted)
        } else if (!unchanged) {
            lastRemoteAgentMuted = muted
            VoiceRtcDiag.i(TAG, "muteRemoteAgent agentUid=0 muted=$muted (stream mute skipped)")
        }
        // Unmuting also lifts any all-remote mute, including one set by enterBridgeRecordingHold.
        if (!muted) {
            eng.muteAllRemoteAudioStreams(false)
            if (!unchanged) {
                VoiceRtcDiag.i(TAG, "AUDIO_RTC muteAllRemote=false (unmute path)")
            }
        }
    }

    fun setGlassesConnected(connected: Boolean) {
        // Ignored after release. Readiness is re-evaluated on every call, not just on a change.
        if (released) return
        val changed = glassesConnected != connected
        glassesConnected = connected
        if (changed) playbackRoute.setGlassesConnected(connected)
        if (!isPlaybackRouteReady()) turnPlaybackTracker.onOutputUnavailable()
        // Bringup starts only on a change to connected while joined and not ready. The guard is
        // cleared first so the new bringup can issue its request.
        if (changed && connected && joined.get() && !isPlaybackRouteReady()) {
            hfpRouteRequested.set(false)
            startHfpBringupStateMachine()
        }
    }

    /**
     * 将系统路由快照中的连接状态同步到播放路由；粘性初始快照忽略。
     */
    fun onSystemRouteEvent(event: AssistantAudioRouteSnapshot.State) {
        // Only CONNECTED and DISCONNECTED change playbackRoute. Other connection states are
        // ignored.
        if (released || event.initialSticky) return
        when (event.connection) {
            AssistantAudioRouteSnapshot.Connection.CONNECTED ->
                playbackRoute.onSystemConnection(true)
            AssistantAudioRouteSnapshot.Connection.DISCONNECTED -> {
                playbackRoute.onSystemConnection(false)
                // 断开时立即视为输出不可用。
                turnPlaybackTracker.onOutputUnavailable()
            }
            else -> Unit
        }
    }

    /**
     * Always false after release, whatever playbackRoute holds.
     */
    fun isPlaybackRouteReady(): Boolean =
        !released && playbackRoute.isReady()

    /**
     * Returns ROUTING_UNKNOWN until the first route callback and after release.
     */
    fun currentAudioRouting(): Int = currentRouting

    fun hasConfirmedAudioRoute(): Boolean = audioRouteCallbackSeen

    /**
     * Capture is gated only through recordFrameMuted. Even with enabled false, this enables local
     * audio, publishes the track and unmutes the stream. A failure to publish or unmute returns
     * early and leaves localMicMuted unchanged.
     */
    fun applyUserMicCapture(enabled: Boolean) {
        VoiceRtcDiag.d(
            TAG,
            "applyUserMicCapture enabled=$enabled micTrackPublished=$micTrackPublished " +
                "recordMuted=${recordFrameMuted.get()}",
        )
        // Without an engine it returns before recordFrameMuted is set, so nothing changes.
        val eng = engine ?: return
        // 采集门控由 recordFrameMuted 负责；同时确保本地音频开启、麦克风轨道已发布且上行未静音。
        setRecordFrameMuted(!enabled)
        audioTrace.event(
            "applyUserMicCapture",
            "enabled=$enabled published=$micTrackPublished recordMuted=${recordFrameMuted.get()}",
        )
        audioTrace.event("enableLocalAudio", "enabled=true ret=${eng.enableLocalAudio(true)}")
        // Publishing must succeed before the stream is unmuted, and volume indication is
        // re-enabled for the newly published track.
        if (!micTrackPublished) {
            val publishOpts = ChannelMediaOptions().apply {
                publishMicrophoneTrack = true
            }
            val pubRet = eng.updateChannelMediaOptions(publishOpts)
            audioTrace.event("publishMicrophoneTrack", "enabled=true ret=$pubRet")
            if (pubRet != Constants.ERR_OK) return
            micTrackPublished = true
            eng.enableAudioVolumeIndication(100, 3, true)
        }
        // 恢复上行流
        val streamRet = eng.muteLocalAudioStream(false)
        audioTrace.event("muteLocalAudioStream", "source=user_mic_capture muted=false ret=$streamRet")
        if (streamRet != Constants.ERR_OK) return
        localMicMuted = false
        GreetingHoleHunt.onLocalPublish(
            enabled,
            "applyUserMicCapture micPub=$micTrackPublished recordMuted=${recordFrameMuted.get()}",
        )
    }

    fun setRecordFrameMuted(muted: Boolean) {
        // Only flips the flag. Its effect on audio depends on firstPcmProbe reading
        // captureMutedProvider.
        recordFrameMuted.set(muted)
    }

    /**
     * Read-only views of the three uplink gates and the join state, for callers deciding which
     * setter to use.
     */
    val isLocalMicMuted: Boolean get() = localMicMuted
    val isMicTrackPublished: Boolean get() = micTrackPublished
    val isRecordFrameMuted: Boolean get() = recordFrameMuted.get()
    val isJoined: Boolean get() = joined.get()

    /**
     * 切断/恢复上行：enabled=true 且轨道未发布时先发布麦克风轨道；
     * 静音状态未变且未 force 时不重复调用 muteLocalAudioStream。
     */
    fun setLocalPublish(enabled: Boolean, force: Boolean = false) {
        VoiceRtcDiag.d(TAG, "setLocalPublish enabled=$enabled micTrackPublished=$micTrackPublished")
        // Without an engine nothing happens, not even the trace.
        val eng = engine ?: return
        audioTrace.event("setLocalPublish", "enabled=$enabled published=$micTrackPublished")
        // Local audio is enabled even when disabling, so the uplink is cut by muting the stream,
        // never by stopping capture.
        audioTrace.event("enableLocalAudio", "enabled=true ret=${eng.enableLocalAudio(true)}")
        // Disabling never unpublishes the track; only the bridge hold does that.
        if (enabled && !micTrackPublished) {
            val opts = ChannelMediaOptions().apply {
                publishMicrophoneTrack = true
            }
            val ret = eng.updateChannelMediaOptions(opts)
            audioTrace.event("publishMicrophoneTrack", "enabled=true ret=$ret")
            if (ret != Constants.ERR_OK) return
            micTrackPublished = true
            eng.enableAudioVolumeIndication(100, 3, true)
        }
        val shouldMute = !enabled
        // Example: localMicMuted true with enabled false gives shouldMute true, so no native call
        // is made unless force is set.
        if (!force && localMicMuted == shouldMute) {
            // 状态未变：只记录，不重复调用 native mute。
            audioTrace.event(
                "uplink_stop_state",
                "enabled=$enabled unchanged=true published=$micTrackPublished",
            )
            return
        }
        val ret = eng.muteLocalAudioStream(shouldMute)
        audioTrace.event("muteLocalAudioStream", "source=stop_uplink muted=$shouldMute ret=$ret")
        // localMicMuted and the reported state change only when the engine accepts the mute. The
        // reported state also counts capture muting as not publishing.
        if (ret == Constants.ERR_OK) {
            localMicMuted = shouldMute
            GreetingHoleHunt.onLocalPublish(
                enabled && !recordFrameMuted.get(),
                "setLocalPublish micPub=$micTrackPublished recordMuted=${recordFrameMuted.get()}",
            )
        }
    }

    /**
     * A null value, meaning never set, reads as not muted.
     */
    val isRemoteAgentMuted: Boolean get() = lastRemoteAgentMuted == true

    fun agentPlaybackVolume(): Int? = lastAgentPlaybackVolume

    /** 桥接录音保持：静音全部远端并取消发布麦克风轨道，exitBridgeRecordingHold 恢复 */
    fun enterBridgeRecordingHold() {
        // The flag is set before the engine check, so the tracker becomes inaudible and exit can
        // act even when there is no engine. localMicMuted is left untouched so exit can restore
        // it.
        bridgeHoldMicUnpublished = true
        VoiceRtcDiag.i(TAG, "enterBridgeRecordingHold")
        val eng = engine ?: return
        audioTrace.event("enableLocalAudio", "enabled=true ret=${eng.enableLocalAudio(true)}")
        eng.muteAllRemoteAudioStreams(true)
        val opts = ChannelMediaOptions().apply {
            publishMicrophoneTrack = false
        }
        // The result is ignored, and micTrackPublished becomes false regardless.
        eng.updateChannelMediaOptions(opts)
        micTrackPublished = false
    }

    fun exitBridgeRecordingHold() {
        // A no-op unless enterBridgeRecordingHold ran first, so repeated exits do nothing.
        if (!bridgeHoldMicUnpublished) return
        bridgeHoldMicUnpublished = false
        VoiceRtcDiag.i(
            TAG,
            "exitBridgeRecordingHold recordMuted=${recordFrameMuted.get()} streamMuted=$localMicMuted",
        )
        val eng = engine ?: return
        audioTrace.event("enableLocalAudio", "enabled=true ret=${eng.enableLocalAudio(true)}")
        eng.muteAllRemoteAudioStreams(false)
        val opts = ChannelMediaOptions().apply {
            publishMicrophoneTrack = true
        }
        // The result is ignored, and micTrackPublished becomes true regardless.
        eng.updateChannelMediaOptions(opts)
        micTrackPublished = true
        // 按最近一次应用的上行静音状态恢复音频流。
        val reopenStream = localMicMuted
        audioTrace.event(
            "muteLocalAudioStream",
            "source=bridge_restore muted=$reopenStream recordMuted=${recordFrameMuted.get()} " +
                "ret=${eng.muteLocalAudioStream(reopenStream)}",
        )
        // Re-enabled because the track was just published again.
        eng.enableAudioVolumeIndication(100, 3, true)
    }

    /**
     * 更新 AI 输出采样率（先规范化），引擎已创建时同步到 RTC 参数。
     */
    fun updateAssistantOutputSampleRate(sampleRateHz: Int) {
        // The normalized value is stored even without an engine, so a later initialize uses it.
        assistantOutputSampleRate = RealtimeVoiceAudioParams.normalizeOutputSampleRate(sampleRateHz)
        audioTrace.event(
            "sample_rate_update",
            "raw=$sampleRateHz normalized=$assistantOutputSampleRate",
        )
        engine?.let { RealtimeVoiceAudioParams.updateSplitSampleRate(it, assistantOutputSampleRate) }
    }

    /**
     * Recomputes near-field from the latest confirmed route and reapplies the base and AI
     * parameters. lastAppliedNearField is updated even when no engine exists.
     */
    fun reapplyAudioParams() {
        audioTrace.event(
            "reapply_params",
            "routing=$currentRouting sr=$assistantOutputSampleRate",
        )
        val nearField = audioRouteCallbackSeen && RealtimeVoiceAudioParams.isNearFieldRoute(currentRouting)
        lastAppliedNearField = nearField
        engine?.let { eng ->
            RealtimeVoiceAudioParams.applyBaseAiAudio(eng)
            RealtimeVoiceAudioParams.applyAiAudioParams(eng, nearField, assistantOutputSampleRate)
        }
    }

    /**
     * released is set first, under the lock, so callbacks stop before any state is cleared. scope
     * is cancelled before the engine goes away, so no bringup job can touch it.
     */
    fun leaveAndRelease() {
        synchronized(lifecycleLock) {
            released = true
            playbackAudible = false
            audioTrace.event("release_begin", "joined=${joined.get()}")
            // The probe summary is read before the trace is stopped.
            audioTrace.event("pcm_probe_summary", firstPcmProbe.snapshot())
            audioTrace.stop()
            VoiceRtcDiag.i(TAG, "leaveAndRelease joined=${joined.get()}")
            scope.cancel()
            val eng = engine
            engine = null
            joined.set(false)
            playbackRoute.setJoined(false)
            playbackReadySent = false
            bridgeHoldMicUnpublished = false
            micTrackPublished = false
            recordFrameMuted.set(false)
            // Restored to the constructor default of true, matching an uplink that starts muted.
            localMicMuted = true
            dataStreamId = -1
            currentRouting = Int.MIN_VALUE
            audioRouteCallbackSeen = false
            hfpBringupJob?.cancel()
            hfpBringupJob = null
            hfpRouteRequested.set(false)
            lastHfpReassertElapsed = 0L
            lastRemoteAgentMuted = null
            lastAgentPlaybackVolume = null
            lastAppliedNearField = null
            lastRemoteFrozenTimeMs = -1
            agentUid = 0
            // Teardown order is observer, then channel, then engine. Each step is wrapped in
            // runCatching so that one failure does not skip the rest.
            if (eng != null) {
                // 先解绑探针 observer，再离开频道并销毁引擎
                runCatching { eng.registerAudioFrameObserver(null) }
                    .onSuccess { ret -> audioTrace.event("pcm_probe_unregister", "ret=$ret") }
                runCatching { eng.leaveChannel() }
                // RtcEngine.destroy is static, so it destroys the SDK's engine instance rather
                // than acting through eng.
                runCatching { RtcEngine.destroy() }
            }
            audioTrace.event("release_end")
        }
    }

    companion object {
        private const val TAG = "VoiceRtc"
        // 本地采集信号增益
        private const val RECORDING_SIGNAL_VOLUME = 180
        // 恢复 Agent 播放时使用的全局播放增益
        private const val PLAYBACK_SIGNAL_VOLUME = 250
        /**
         * The debounce window for reassertHfpAfterForeground.
         */
        private const val HFP_REASSERT_MIN_INTERVAL_MS = 1_500L
        /**
         * The wait before the single bringup retry after ROUTE_NOT_READY.
         */
        private const val ROUTE_NOT_READY_RETRY_DELAY_MS = 180L
        // setRouteInCommunicationMode 在路由尚未就绪时的返回值
        private const val ROUTE_NOT_READY = -3
        /**
         * Public value for the routing returned by currentAudioRouting before any route callback.
         * It equals the initial currentRouting.
         */
        const val ROUTING_UNKNOWN: Int = Int.MIN_VALUE
    }
}
