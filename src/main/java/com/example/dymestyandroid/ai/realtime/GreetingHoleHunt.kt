/*
 * Writes a timestamped log timeline of one voice session's audio path so that playback gaps can be
 * traced afterward. start clears all recorded state, marks the session active and launches a
 * coroutine. That coroutine polls a caller-supplied Live snapshot together with the shared route
 * snapshot and SCO controller, compares each value with the last one seen, and logs a TICK line
 * with any DIFF. Event hooks called from elsewhere log their own lines, update the same last-seen
 * values and set sticky flags, then force a poll. stopWithVerdict reads those flags in a fixed
 * priority order and logs one VERDICT and hint; attach must supply a provider before any poll can
 * log.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.os.SystemClock
import com.example.dymestyandroid.assistant.AssistantConnectingSfxGate
import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot
import com.example.dymestyandroid.audio.AssistantRtcAudioRoutePin
import com.example.dymestyandroid.audio.BluetoothScoController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ★HOLE_HUNT — single-grep timeline for audio holes during a realtime voice session.
 *
 * Design:
 * - Ticker every [TICK_MS] while active
 * - Immediate events on: SCO, route, mute, INTERRUPT*, remote state, stats jitter
 * - Periodic DIFF lines (only changed fields)
 * - One VERDICT on session stop
 */
internal object GreetingHoleHunt {

    /**
     * Every log line starts with this marker and is written under TAG, so one search on it returns
     * the whole session timeline.
     */
    private const val PREFIX = "★HOLE_HUNT"
    private const val TAG = "VoiceRtc"
    /**
     * Poll period; with the throttle in tick, a quiet session logs a routine TICK about every
     * fifth poll, roughly every 750 ms.
     */
    private const val TICK_MS = 150L

    // ── session state ──────────────────────────────────────────────────────
    @Volatile private var t0 = -1L
    /**
     * Gates polling, the ticker loop and timestamps; event lines written while false carry t=-
     * instead of an elapsed time.
     */
    @Volatile private var active = false
    /**
     * Supplies the per-poll Live snapshot; while null, or when it returns null, tick logs nothing
     * and does not advance tickCount.
     */
    @Volatile private var liveProvider: (() -> Live?)? = null

    @Volatile private var tickJob: Job? = null
    /**
     * Counts every poll that got a snapshot, including throttled ones, so logged TICK numbers can
     * jump.
     */
    @Volatile private var tickCount = 0

    // last observed values for DIFF
    @Volatile private var lastScoOn: Boolean? = null
    /**
     * Null means no value seen yet this session, so the first observation of each field only
     * records a baseline and never produces a DIFF entry.
     */
    @Volatile private var lastScoActive: Boolean? = null
    @Volatile private var lastRouting: Int? = null
    @Volatile private var lastHear: Boolean? = null
    @Volatile private var lastRemoteMuted: Boolean? = null
    @Volatile private var lastLocalMuted: Boolean? = null
    @Volatile private var lastMode: Int? = null
    @Volatile private var lastSpeakerOn: Boolean? = null
    @Volatile private var lastRxBitrate: Int? = null
    @Volatile private var lastJitter: Int? = null
    @Volatile private var lastFrozenTotal: Int? = null
    // mic energy is updated through onLocalMicEnergy
    @Volatile private var lastMicVol: Int = 0
    /**
     * Written only by onLocalMicEnergy and echoed in each TICK; unlike the diff fields these start
     * at zero rather than null.
     */
    @Volatile private var lastMicVad: Int = 0
    @Volatile private var lastRemoteState: Int? = null

    // session counters for verdict heuristics
    @Volatile private var sawInterruptCandidate = false
    /**
     * These flags are sticky: once set they stay true until reset, and verdict reads them only at
     * stop.
     */
    @Volatile private var sawInterruptCancelled = false
    @Volatile private var sawInterrupted = false
    @Volatile private var sawFrozen = false
    @Volatile private var sawRxZero = false
    @Volatile private var sawJitterSpike = false
    @Volatile private var sawMuteWhilePlaying = false
    @Volatile private var sawScoFlip = false
    @Volatile private var sawRemoteStateGap = false
    @Volatile private var sawMicEnergyWhileLocked = false
    /**
     * Largest jitter reported by onAudioStats this session, logged in VERDICT as maxJit.
     */
    @Volatile private var maxJitter = 0
    @Volatile private var maxMicVolWhileLocked = 0

    /** Snapshot pulled from the attached provider each tick. */
    data class Live(
        val context: Context,
        val routing: Int?,
        val hear: Boolean,
        val remoteAgentMuted: Boolean,
        val localMicMuted: Boolean,
        val micTrackPublished: Boolean,
        val glassesIoLocked: Boolean,
        val playbackRouteReady: Boolean,
        val playbackReadySent: Boolean,
        val firstFrameSeen: Boolean,
        val interruptMute: Boolean,
        val userMute: Boolean,
        val wifiLockHeld: Boolean,
        val phase: String,
        val conv: String,
    )

    /**
     * Only stores the provider; polling begins with start, and the provider may be replaced while
     * a session runs.
     */
    fun attach(provider: () -> Live?) {
        liveProvider = provider
    }

    fun detach() {
        // Stops the ticker first so the coroutine does not keep polling a provider that is about
        // to be cleared.
        stopTicker("detach")
        liveProvider = null
        active = false
    }

    fun reset() {
        // The ticker is stopped while active may still be true, so its reason is logged before the
        // flag drops.
        stopTicker("reset")
        active = false
        t0 = -1L
        lastScoOn = null
        lastScoActive = null
        lastRouting = null
        lastHear = null
        lastRemoteMuted = null
        lastLocalMuted = null
        lastMode = null
        lastSpeakerOn = null
        lastRxBitrate = null
        lastJitter = null
        lastFrozenTotal = null
        lastMicVol = 0
        lastMicVad = 0
        lastRemoteState = null
        sawInterruptCandidate = false
        sawInterruptCancelled = false
        sawInterrupted = false
        sawFrozen = false
        sawRxZero = false
        sawJitterSpike = false
        sawMuteWhilePlaying = false
        sawScoFlip = false
        sawRemoteStateGap = false
        sawMicEnergyWhileLocked = false
        maxJitter = 0
        maxMicVolWhileLocked = 0
        tickCount = 0
    }

    fun start(scope: CoroutineScope, reason: String) {
        // A second start during a session is only logged; counters, flags, t0 and the running
        // ticker are all kept.
        if (active) {
            event("RESTART", "reason=$reason keep_tracking")
            return
        }
        // reset runs before active is set, so tracking from any prior session is cleared and an
        // old ticker cancelled.
        reset()
        active = true
        // t0 is stamped before BEGIN so that line and every later one share the same zero.
        t0 = SystemClock.elapsedRealtime()
        event("BEGIN", "reason=$reason tickMs=${TICK_MS}")
        startTicker(scope)
        // The forced first poll records baseline values immediately instead of waiting for the
        // ticker's first pass.
        tick(force = true)
    }

    fun stopWithVerdict(reason: String) {
        // Without an active session there is nothing to judge, so a repeated stop logs no second
        // VERDICT.
        if (!active) return
        // A final forced poll captures the last state, so a flag it sets still counts toward the
        // verdict.
        tick(force = true)
        // first is the short hypothesis code logged in VERDICT; second is the hint logged on the
        // FIX line.
        val verdict = verdict()
        event(
            "VERDICT",
            "close=$reason fail=${verdict.first} " +
                "flags=ic:$sawInterruptCandidate icx:$sawInterruptCancelled hard:$sawInterrupted " +
                "frozen:$sawFrozen rx0:$sawRxZero jitSpike:$sawJitterSpike " +
                "mutePlay:$sawMuteWhilePlaying scoFlip:$sawScoFlip remoteGap:$sawRemoteStateGap " +
                "micLeak:$sawMicEnergyWhileLocked maxJit=${maxJitter}ms maxMicVolLock=$maxMicVolWhileLocked " +
                "ticks=$tickCount",
        )
        Timber.tag(TAG).i("$PREFIX | FIX | ${verdict.second}")
        stopTicker("verdict")
        // Cleared last so VERDICT and FIX still carry elapsed timestamps and stopTicker logs its
        // reason.
        active = false
    }

    // ── event hooks ─────────────────────────────────────────────────────────

    fun onInterrupt(type: String, detail: String) {
        // Unrecognised types set no flag but are still logged and still force a poll; both
        // interrupted spellings set the same hard-interrupt flag.
        when (type) {
            "interrupted" -> sawInterrupted = true
            "interrupt_candidate" -> sawInterruptCandidate = true
            "interrupt_cancelled" -> sawInterruptCancelled = true
            "speech_start.interrupted" -> sawInterrupted = true
        }
        event("INTERRUPT", "type=$type $detail")
        tick(force = true)
    }

    fun onRemoteAudioState(uid: Int, state: Int, reason: Int = -1) {
        val name = remoteStateName(state)
        // Leaving DECODING for anything other than STOPPED counts as a gap
        val prev = lastRemoteState
        lastRemoteState = state
        // Example: DECODING(2)→FROZEN(3) sets the gap flag and, just below, the frozen flag;
        // DECODING→STOPPED(0) sets neither, and a change that does not start from DECODING never
        // counts as a gap.
        if (prev == 2 && state != 2 && state != 0) {
            sawRemoteStateGap = true
        }
        if (state == 3) sawFrozen = true
        // Shows the transition, such as " DECODING→FROZEN", only when the state changed; a repeat
        // or the first report shows just the current name.
        val freezeNote = if (prev != null && prev != state) " ${remoteStateName(prev)}→$name" else " $name"
        event("REMOTE_STATE", "uid=$uid$freezeNote state=$state reason=$reason")
        tick(force = true)
    }

    fun onAudioStats(
        rxBitrate: Int,
        frozenTotal: Int,
        frozenDelta: Int,
        frozenRate: Int,
        loss: Int,
        jitter: Int,
        netDelay: Int,
    ) {
        // Thresholds: rx of exactly 0 and jitter of 300 ms or more are flagged; e.g. jitter 320
        // sets the spike flag and raises maxJitter to 320 if it was lower.
        if (rxBitrate == 0) sawRxZero = true
        if (jitter > maxJitter) maxJitter = jitter
        if (jitter >= 300) sawJitterSpike = true
        val audioDiff = StringBuilder()
        // Deltas appear only from the second stats report on, since the previous values start
        // null.
        diffInt("rx", lastRxBitrate, rxBitrate, audioDiff)
        diffInt("jit", lastJitter, jitter, audioDiff)
        diffInt("frz", lastFrozenTotal, frozenTotal, audioDiff)
        lastRxBitrate = rxBitrate
        lastJitter = jitter
        lastFrozenTotal = frozenTotal
        event(
            "STATS",
            "rx=${rxBitrate}kbps frzTotal=${frozenTotal}ms frzΔ=+$frozenDelta" +
                "ms frzRate=${frozenRate}% loss=$loss% jitter=${jitter}ms net=${netDelay}ms" +
                if (audioDiff.isNotEmpty()) " Δ{$audioDiff}" else "",
        )
        // Only abnormal reports force a poll: zero bitrate, a jitter spike or new frozen time; a
        // healthy report is logged as STATS only.
        if (rxBitrate == 0 || jitter >= 300 || frozenDelta > 0) tick(force = true)
    }

    fun onMutePolicy(hear: Boolean, detail: String) {
        // A true→false change of hear marks mute during playback; false→true or the first report,
        // where prev is null, does not.
        if (lastHear == true && !hear) sawMuteWhilePlaying = true
        val prev = lastHear
        // Updated before the forced poll, so that poll's DIFF does not repeat this hear change
        // unless the Live snapshot reports a different value.
        lastHear = hear
        if (prev != null && prev != hear) {
            event("MUTE", "hear $prev→$hear $detail")
        }
        tick(force = true)
    }

    fun onLocalPublish(enabled: Boolean, detail: String) {
        val muted = !enabled
        // Before the first report the state is logged as an absolute value; afterwards a change is
        // logged as an arrow and an unchanged value as absolute again.
        if (lastLocalMuted != null && lastLocalMuted != muted) {
            event("LOCAL_MIC", "muted ${lastLocalMuted}→$muted enabled=$enabled $detail")
        } else {
            event("LOCAL_MIC", "muted=$muted enabled=$enabled $detail")
        }
        // Stored before the poll, as hear is in onMutePolicy, so the poll's locMute DIFF compares
        // against this value.
        lastLocalMuted = muted
        tick(force = true)
    }

    fun onLocalMicEnergy(volume: Int, vad: Int, glassesIoLocked: Boolean) {
        // These values show up in the next TICK; this hook forces no poll, so energy reports never
        // add TICK lines by themselves.
        lastMicVol = volume
        lastMicVad = vad
        // Energy counts as leaking only at volume 20 or above while locked; e.g. volume 35 while
        // locked logs MIC_LEAK and can raise the max to 35, while volume 35 unlocked is only
        // stored.
        if (glassesIoLocked && volume >= 20) {
            sawMicEnergyWhileLocked = true
            if (volume > maxMicVolWhileLocked) maxMicVolWhileLocked = volume
            event(
                "MIC_LEAK",
                "vol=$volume vad=$vad locked=true (uplink energy while muted?)",
            )
        }
    }

    fun onScoBroadcast(state: Int) {
        // 0=disconnected, 1=connected, 2=connecting
        event("SCO_BROADCAST", "am_sco_state=$state (0=disc 1=conn 2=connecting)")
        // The broadcast state is not compared with anything; the forced poll logs how the route
        // snapshot and SCO controller look at that moment.
        tick(force = true)
    }

    fun onRoute(routing: Int, detail: String) {
        val prev = lastRouting
        // Recorded before the poll, so a route change is logged here as ROUTE and not again as a
        // route DIFF unless the Live routing disagrees.
        lastRouting = routing
        if (prev != null && prev != routing) {
            event("ROUTE", "${RealtimeVoiceAudioParams.audioRouteName(prev)}→"
                + "${RealtimeVoiceAudioParams.audioRouteName(routing)} $detail")
        }
        tick(force = true)
    }

    fun note(tag: String, detail: String) {
        // Logs any tag and detail through event without forcing a poll or touching any flag.
        event(tag, detail)
    }

    // ── ticker ───────────────────────────────────────────────────────────────

    private fun startTicker(scope: CoroutineScope) {
        // Any earlier job is cancelled so at most one loop polls.
        tickJob?.cancel()
        tickJob = scope.launch(Dispatchers.Default) {
            // Checks both coroutine cancellation and the session flag, so the loop ends after its
            // current delay once stopWithVerdict or detach clears active, even if the scope lives
            // on.
            while (isActive && active) {
                tick(force = false)
                delay(TICK_MS)
            }
        }
    }

    private fun stopTicker(reason: String) {
        tickJob?.cancel()
        tickJob = null
        // Logs only when a session was running, so the reset inside start stays quiet.
        if (active) Timber.tag(TAG).d("$PREFIX stopTicker reason=$reason")
    }

    @Synchronized
    private fun tick(force: Boolean) {
        // A missing provider or a null snapshot skips the poll entirely, without updating
        // baselines or tickCount.
        if (!active) return
        val src = liveProvider ?: return
        val live = src() ?: return
        // The application context is used for the power and connectivity service lookups below.
        val ctx = live.context.applicationContext
        // The shared route snapshot is read once per poll, so all SCO, speaker and mode fields in
        // one line come from the same state.
        val snap = AssistantAudioRouteSnapshot.state
        val scoOnObserved = snap.scoOn
        val scoActiveReal = BluetoothScoController.isActive()
        val speakerExpected = snap.speakerOn
        val mode = snap.mode
        // A null routing becomes Int.MIN_VALUE so it can still be compared and stored as a
        // baseline.
        val routing = live.routing ?: Int.MIN_VALUE

        val diff = StringBuilder()
        if (lastScoOn != null && lastScoOn != scoOnObserved) {
            // An observed SCO flip counts toward the verdict only when the snapshot's connection
            // is DISCONNECTED; other flips are logged in the DIFF but leave sawScoFlip unchanged.
            val aggressiveFlip = snap.connection == AssistantAudioRouteSnapshot.Connection.DISCONNECTED
            if (aggressiveFlip) sawScoFlip = true
            diff.append(" scoObserved:$lastScoOn→$scoOnObserved source=${snap.source} raw=${snap.scoOn}")
            // Log the true→false edge with ioLock and playback-ready state.
            if (lastScoOn == true && !scoOnObserved) {
                // Only the true→false edge gets its own event, named by the same DISCONNECTED
                // test.
                val phase = if (aggressiveFlip) "SCO_DROP" else "SCO_OBSERVATION_CHANGED"
                event(
                    phase,
                    "observed true→false source=${snap.source} raw=${snap.scoOn} " +
                        "ageMs=${snap.observationAgeMs()} ioLock=${live.glassesIoLocked} pr=${live.playbackReadySent}",
                )
            }
        }
        if (lastScoActive != null && lastScoActive != scoActiveReal) {
            // A change in the controller's real active state always sets the flip flag, whatever
            // the connection state.
            sawScoFlip = true
            diff.append(" scoAct:$lastScoActive→$scoActiveReal")
        }
        if (lastMode != null && lastMode != mode) diff.append(" mode:$lastMode→$mode")
        if (lastSpeakerOn != null && lastSpeakerOn != speakerExpected) {
            diff.append(" spk:$lastSpeakerOn→$speakerExpected")
        }
        val prevRouting = lastRouting
        if (prevRouting != null && prevRouting != routing) {
            // prevRouting is a local copy, so it stays non-null after the check just above.
            diff.append(" route:${RealtimeVoiceAudioParams.audioRouteName(prevRouting)}→${RealtimeVoiceAudioParams.audioRouteName(routing)}")
        }
        if (lastHear != null && lastHear != live.hear) diff.append(" hear:$lastHear→${live.hear}")
        if (lastRemoteMuted != null && lastRemoteMuted != live.remoteAgentMuted) {
            diff.append(" remMute:$lastRemoteMuted→${live.remoteAgentMuted}")
        }
        if (lastLocalMuted != null && lastLocalMuted != live.localMicMuted) {
            diff.append(" locMute:$lastLocalMuted→${live.localMicMuted}")
        }

        // Baselines are stored before the throttle check, so a throttled poll still moves them and
        // the next logged TICK shows only later changes.
        lastScoOn = scoOnObserved
        lastScoActive = scoActiveReal
        lastMode = mode
        lastSpeakerOn = speakerExpected
        lastRouting = routing
        lastHear = live.hear
        lastRemoteMuted = live.remoteAgentMuted
        lastLocalMuted = live.localMicMuted

        // Throttle routine ticks; always emit when there is a DIFF or forced.
        if (!force && diff.isEmpty() && tickCount > 0 && tickCount % 5 != 0) {
            // Example: with no diff and no force, polls at tickCount 1 to 4 are counted and
            // dropped and the one at 5 is logged; poll 0 and every forced or changed poll always
            // log.
            tickCount++
            return
        }
        tickCount++

        val elapsed = if (t0 > 0) SystemClock.elapsedRealtime() - t0 else -1L
        // Forced polls skip the PowerManager and ConnectivityManager queries and print deferred;
        // only routine logged ticks carry real net and idle values.
        val idleBrief = if (force) "deferred" else idleBrief(ctx)
        val netBrief = if (force) "deferred" else networkBrief(ctx)

        // rx and jit print -1 until the first stats report arrives.
        Timber.tag(TAG).i(
            "$PREFIX t=+${elapsed}ms | TICK#$tickCount " +
                "| route=${RealtimeVoiceAudioParams.audioRouteName(routing)}($routing) " +
                "scoObserved=$scoOnObserved scoState=${snap.connection} scoRaw=${snap.scoOn} " +
                "scoAge=${snap.observationAgeMs()} scoAct=$scoActiveReal " +
                "spk=$speakerExpected mode=$mode " +
                "hear=${live.hear} remMute=${live.remoteAgentMuted} " +
                "locMute=${live.localMicMuted} micPub=${live.micTrackPublished} " +
                "ioLock=${live.glassesIoLocked} rtcReady=${live.playbackRouteReady} " +
                "pr=${live.playbackReadySent} frame=${live.firstFrameSeen} " +
                "intMute=${live.interruptMute} userMute=${live.userMute} " +
                "sfx=${AssistantConnectingSfxGate.isBlockingAgentPlayback()} " +
                "wifiLock=${live.wifiLockHeld} outLock=${AssistantRtcAudioRoutePin.isOutputLockedUntilListening} " +
                "micVol=$lastMicVol micVad=$lastMicVad " +
                "rx=${lastRxBitrate ?: -1} jit=${lastJitter ?: -1} " +
                "phase=${live.phase} conv=${live.conv} " +
                "net=$netBrief idle=$idleBrief" +
                if (diff.isNotEmpty()) " | DIFF$diff" else "",
        )
    }

    private fun event(phase: String, detail: String) {
        // Lines before a session begins or after it stops are still written, marked t=- because no
        // session clock applies.
        if (!active && phase != "BEGIN") {
            Timber.tag(TAG).i("$PREFIX t=- | $phase | $detail")
            return
        }
        // Elapsed is -1 when t0 has not been stamped.
        val elapsed = if (t0 > 0) SystemClock.elapsedRealtime() - t0 else -1L
        Timber.tag(TAG).i("$PREFIX t=+${elapsed}ms | $phase | $detail")
    }

    private fun diffInt(name: String, prev: Int?, cur: Int, out: StringBuilder) {
        // Appends nothing for the first sample or an unchanged value; e.g. name rx with prev 40
        // and cur 0 appends " rx:40→0".
        if (prev != null && prev != cur) out.append(" $name:$prev→$cur")
    }

    private fun remoteStateName(state: Int): String = when (state) {
        // Unlisted codes print as OTHER(n), so unknown states still appear in the timeline.
        0 -> "STOPPED"
        1 -> "STARTING"
        2 -> "DECODING"
        3 -> "FROZEN"
        4 -> "FAILED"
        else -> "OTHER($state)"
    }

    // ── heuristics ───────────────────────────────────────────────────────────

    /**
     * Ordered verdict: the first matching hypothesis wins.
     */
    private fun verdict(): Pair<String, String> {
        // Order matters: a session with an interrupt candidate reports an A code even if SCO also
        // flipped or audio froze; e.g. an SCO flip plus rx=0 and a frozen state yields
        // D_sco_half_open_plus_jitter, not B.
        return when {
            sawInterruptCandidate && sawMicEnergyWhileLocked -> "A_server_pause_from_android_mic_leak" to
                "锁定窗内仍有 micEnergy + interrupt_candidate：上行漏到服务端 VAD→pauseOutput。" +
                    "查 muteLocal 是否生效、volume indication 是否来自已 mute 轨；对齐 iOS AEC/问候期上行。"

            // The two candidate branches differ only in whether mic energy leaked during the
            // locked window.
            sawInterruptCandidate && !sawMicEnergyWhileLocked ->
                "A_server_pause_bargein_no_local_mic_energy" to
                "有 interrupt_candidate 但本地锁定窗 mic 能量低：可能 AEC 前已上行、或服务端用其它信号。" +
                    "对照 INTERRUPT 与 STATS 时间；问候期需服务端禁 barge-in 或更狠地停上行。"

            sawInterrupted ->
                "A_hard_interrupt" to
                "收到 hard interrupted，本地应 mute；若听感断一下对应该事件。"

            sawScoFlip && (sawRxZero || sawJitterSpike) ->
                "D_sco_half_open_plus_jitter" to
                "routing 未切扬声器但 scoOn 翻转，同时 jitter/rx 异常：Agora/系统 SCO。" +
                    "Create→问候客户端不切 SCO；对照 TICK/DIFF。"

            sawScoFlip ->
                "D_sco_half_open_without_route_code" to
                "routing 可能未变但 scoOn/scoActive 翻转。客户端 observe-only，不 softHold。"

            // Frozen alone is enough here, while rx=0 also needs a jitter spike; rx=0 with no
            // other flag falls through to unknown.
            sawFrozen || (sawRxZero && sawJitterSpike) ->
                "B_downlink_jitter_or_stall" to
                "无/弱 interrupt，但 FROZEN 或 rx=0+jitter飙：Android 下行攒包/抖动。" +
                    "查 WIFI_LOCK、蜂窝/WiFi、Agora jitter；iOS 同服正常符合 WiFi 省电差异。"

            sawMuteWhilePlaying ->
                "C_local_mute_flip" to
                "播报中 hear 变 false：本地 mute 策略仍在掐音。查 MUTE 行触发源。"

            sawRemoteStateGap ->
                "F_remote_track_state_gap" to
                "DECODING 中间切到非 STOPPED 状态：Agora 远端轨闪断。查 REMOTE_STATE 序列。"

            else ->
                "unknown_need_timeline" to
                "对照 BEGIN→TICK/DIFF→INTERRUPT/STATS/MUTE/REMOTE_STATE→VERDICT；" +
                    "把断音主观时刻对齐 t=+Xms 那几行。"
        }
    }

    private fun networkBrief(ctx: Context): String {
        return try {
            // Any exception from the service lookup or cast yields err rather than breaking the
            // poll.
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns none when there is no active network and no_caps when its capabilities
            // cannot be read.
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "no_caps"
            // Wi-Fi is checked first, so a network reporting several transports is labelled wifi.
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bt"
                else -> "other"
            }
            "$transport metered=${!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)} " +
                "ok=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}"
        } catch (_: Throwable) {
            "err"
        }
    }

    private fun idleBrief(ctx: Context): String {
        return try {
            // Reports device idle (doze) and battery saver modes; any failure yields err.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            "doze=${pm.isDeviceIdleMode} saver=${pm.isPowerSaveMode}"
        } catch (_: Throwable) {
            "err"
        }
    }
}
