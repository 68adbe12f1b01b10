/*
 * Records a per-session diagnostic timeline of assistant greeting playback and ends it with a
 * single classified verdict. Callers report events through mark, onRouteChanged, onMuteFlip and
 * onSfxUnblock, each with a Snap of the current audio and UI state. Each call logs one tagged line
 * with milliseconds since the session began. Each call also folds the phase name and snapshot into
 * the shared sawX flags. closeWithVerdict then matches those flags against ordered rules and logs
 * the first matching failure category. After closing, the next begin or ensureBegun starts a fresh
 * session.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.os.SystemClock
import com.example.dymestyandroid.assistant.AssistantConnectingSfxGate
import com.example.dymestyandroid.audio.AssistantAudioRouteSnapshot
import com.example.dymestyandroid.audio.AssistantRtcAudioRoutePin
import com.example.dymestyandroid.audio.BluetoothScoController
import timber.log.Timber

/**
 * 问候播报音频诊断：按会话打印 `★GREETING_AUDIO` 时间线，结束时给出 VERDICT 判定。
 *
 * ### 日志状态上下文
 * `route` · `scoOn` · `scoActive` · `speakerOn` · `mode` · `hear` · `rtcReady` · `prSent` ·
 * `firstFrame` · `sfxBlock` · `guardMs` · `uiPhase` · `conv`
 *
 * ### 失败分类
 * `sfx_stopped_before_first_frame_with_early_subtitle` · `route_flipped_to_speaker_during_pcm` ·
 * `subtitle_ended_before_audio_end_ok_if_no_speaker` ·
 * `pcm_before_playback_ready` · `unmute_before_playback_ready` · `first_frame_while_muted`
 */
object GreetingAudioDiag {

    private const val TAG = "VoiceRtc"
    private const val PREFIX = "★GREETING_AUDIO"

    /**
     * A session is tracked only while active is true and closed is false; closed stays true after
     * a verdict until the next begin resets it.
     */
    @Volatile private var active = false

    @Volatile private var closed = false

    /**
     * Base for the elapsed times in log lines, taken from SystemClock.elapsedRealtime at begin; -1
     * means no session has started.
     */
    @Volatile private var t0 = -1L

    @Volatile private var sawPlaybackReady = false

    @Volatile private var sawUnmute = false

    @Volatile private var sawFirstFrame = false

    @Volatile private var sawDecoding = false

    @Volatile private var sawGreetingState = false

    @Volatile private var sawSpeakingState = false

    @Volatile private var sawAssistantEnd = false

    @Volatile private var sawAssistantAudioEnd = false

    @Volatile private var sawSpeakerphone = false

    @Volatile private var sawSfxUnblock = false

    /**
     * Int.MIN_VALUE marks that no route has been recorded yet, so the first route event is not
     * counted as a flip.
     */
    @Volatile private var lastRouting = Int.MIN_VALUE

    @Volatile private var lastHear: Boolean? = null

    @Volatile private var routeFlipCount = 0

    @Volatile private var muteFlipCount = 0

    /**
     * Clears every flag and counter, including closed, so it must run before a new session reuses
     * this singleton state.
     */
    fun reset() {
        active = false
        t0 = -1L
        sawPlaybackReady = false
        sawUnmute = false
        sawFirstFrame = false
        sawDecoding = false
        sawGreetingState = false
        sawSpeakingState = false
        sawAssistantEnd = false
        sawAssistantAudioEnd = false
        sawSpeakerphone = false
        sawSfxUnblock = false
        lastRouting = Int.MIN_VALUE
        lastHear = null
        routeFlipCount = 0
        muteFlipCount = 0
        closed = false
    }

    /** 显式启动会话；已在 tracking 则记一行 REBEGIN。 */
    fun begin(reason: String, snap: Snap) {
        // A closed session is treated like an inactive one, so a begin after a verdict always
        // starts over with cleared flags and a new t0.
        if (!active || closed) {
            reset()
            active = true
            t0 = SystemClock.elapsedRealtime()
            mark("BEGIN", "reason=$reason", snap, hint = "timeline_start")
        } else {
            // While already tracking, flags and t0 are kept, so later elapsed times still measure
            // from the first BEGIN.
            mark("REBEGIN", "reason=$reason (keep flags)", snap, hint = "session_restart")
        }
    }

    /** 幂等：未开始时自动 begin。 */
    fun ensureBegun(reason: String, snap: Snap) {
        if (!active || closed) {
            begin(reason, snap)
        }
    }

    fun isTracking(): Boolean = active && !closed

    fun mark(
        phase: String,
        detail: String,
        snap: Snap,
        hint: String? = null,
        fix: String? = null,
    ) {
        // Untracked events are still logged with t=-, but they skip updateFlags, so they never
        // affect the verdict.
        if (!active && phase != "BEGIN") {
            // 会话未起时仍打一条无 t 的行，且不更新标记
            Timber.tag(TAG).i(
                "%s",
                "$PREFIX t=- | $phase | $detail | ${snap.line()} | hint=${hint ?: "-"} | fix=${fix ?: "-"}",
            )
            return
        }
        // Example: if t0 is 1000 and the clock reads 1450, the line shows t=+450ms.
        val elapsed = if (t0 > 0L) SystemClock.elapsedRealtime() - t0 else -1L
        // Flags are updated before logging, so a PLAYBACK_READY line already counts toward the
        // verdict.
        updateFlags(phase, snap)
        Timber.tag(TAG).i(
            "%s",
            "$PREFIX t=+${elapsed}ms | $phase | $detail | ${snap.line()} | hint=${hint ?: "-"} | fix=${fix ?: "-"}",
        )
    }

    /** 音频路由变更：每次记一行并统计翻转次数；切到扬声器时记 ROUTE_SPEAKER 并附提示。 */
    fun onRouteChanged(routing: Int, snap: Snap, action: String) {
        ensureBegun("route_changed", snap)
        // lastRouting is also overwritten from every snapshot in updateFlags, so a flip is counted
        // against the most recently logged route, not only the last route event. For example,
        // routes 1 then 3 give flips=1.
        val prev = lastRouting
        lastRouting = routing
        if (prev != Int.MIN_VALUE && prev != routing) routeFlipCount++
        val routeName = RealtimeVoiceAudioParams.audioRouteName(routing)
        val prevName = if (prev == Int.MIN_VALUE) "-" else RealtimeVoiceAudioParams.audioRouteName(prev)
        // 3 = 扬声器路由
        if (routing == 3) {
            sawSpeakerphone = true
            mark(
                "ROUTE_SPEAKER",
                "from=$prevName to=$routeName action=$action flips=$routeFlipCount",
                snap,
                hint = "mid_play_route_to_speaker",
                fix = "禁止问候播报中 stopHard/clearSettled；检查 connecting sfx 是否过早停",
            )
        } else {
            mark("ROUTE", "from=$prevName to=$routeName action=$action flips=$routeFlipCount", snap)
        }
    }

    /** mute 翻转：PCM 已到却静音时附提示。 */
    fun onMuteFlip(hear: Boolean, snap: Snap) {
        ensureBegun("mute_flip", snap)
        // The counter grows on every call, even when hear repeats the previous value.
        muteFlipCount++
        lastHear = hear
        if (hear) {
            sawUnmute = true
        }
        mark(
            if (hear) "UNMUTE" else "MUTE",
            "hear=$hear flips=$muteFlipCount",
            snap,
            hint = when {
                // Muting after PCM was already seen is tagged, because audio arriving while muted
                // is lost.
                !hear && (sawFirstFrame || sawDecoding) -> "muted_while_pcm"
                else -> null
            },
            fix = when {
                !hear && (sawFirstFrame || sawDecoding) ->
                    "检查 sfxBlock/playbackRouteReady/userMute/interruptMute"
                else -> null
            },
        )
    }

    fun onSfxUnblock(reason: String, snap: Snap) {
        ensureBegun("sfx_unblock", snap)
        // This flag lets the first verdict rule detect connecting SFX stopping before any first
        // frame.
        sawSfxUnblock = true
        mark(
            "SFX_UNBLOCK",
            "reason=$reason",
            snap,
            hint = "connecting_sfx_stopped",
            fix = "waiting_ready 勿提前 ACTIVE；SFX 停应晚于 playback_ready/firstFrame",
        )
    }

    /**
     * 会话终局判定，每个会话只记一次。
     * hint/fix 为判定分类码与排查建议。
     */
    fun closeWithVerdict(reason: String, snap: Snap) {
        // This guard keeps the verdict to one per session; later calls do nothing until begin or
        // reset clears closed.
        if (closed) return
        ensureBegun("verdict_$reason", snap)
        closed = true
        // active is forced true so that mark takes the tracked path and logs the VERDICT with
        // elapsed time, even if the session was started only by this call.
        active = true
        val (fail, fix) = verdict()
        mark(
            "VERDICT",
            "close=$reason failReason=$fail flags=pr:$sawPlaybackReady unmute:$sawUnmute frame:$sawFirstFrame " +
                "dec:$sawDecoding greet:$sawGreetingState speak:$sawSpeakingState endText:$sawAssistantEnd " +
                "endAudio:$sawAssistantAudioEnd spk:$sawSpeakerphone sfxUnblock:$sawSfxUnblock " +
                "routeFlips:$routeFlipCount muteFlips:$muteFlipCount",
            snap,
            hint = fail,
            fix = fix,
        )
        // active and closed both end in an untracked state, so later events log t=- until a new
        // begin.
        active = false
    }

    private fun updateFlags(phase: String, snap: Snap) {
        // Only these exact phase strings set flags; any other phase name is logged but ignored by
        // the verdict.
        when (phase) {
            "PLAYBACK_READY" -> sawPlaybackReady = true
            "FIRST_FRAME" -> sawFirstFrame = true
            "DECODING" -> sawDecoding = true
            "STATE_GREETING" -> sawGreetingState = true
            "STATE_SPEAKING" -> sawSpeakingState = true
            "ASSISTANT_END" -> sawAssistantEnd = true
            "ASSISTANT_AUDIO_END" -> sawAssistantAudioEnd = true
            "UNMUTE" -> sawUnmute = true
            else -> Unit
        }
        // Any snapshot on the route value that onRouteChanged treats as speaker marks speaker use,
        // even without a route-change event.
        if (snap.routing == 3) {
            sawSpeakerphone = true
        }
        lastHear = snap.hear
        lastRouting = snap.routing
    }

    private fun verdict(): Pair<String, String> {
        // Rules are checked in order, and the first match wins. For example, with sfxUnblock,
        // assistant end and speakerphone all true but no first frame, the result is the SFX
        // category, not the route-flip one.
        return when {
            sawSfxUnblock && !sawFirstFrame && sawAssistantEnd ->
                "sfx_stopped_before_first_frame_with_early_subtitle" to
                    "勿把 waiting_ready 映射 ACTIVE；SFX 停应在 firstFrame/playback_ready 之后"
            sawSpeakerphone && (sawFirstFrame || sawDecoding) && !sawAssistantAudioEnd ->
                "route_flipped_to_speaker_during_pcm" to
                    "检查 Agora onAudioRouteChanged 与系统断连事件；非 HFP 必须保持静音"
            sawAssistantEnd && !sawAssistantAudioEnd && (sawFirstFrame || sawDecoding) ->
                "subtitle_ended_before_audio_end_ok_if_no_speaker" to
                    "字幕早到正常；若听感切扬声器看 ROUTE_SPEAKER/REASSERT 行"
            !sawPlaybackReady && (sawFirstFrame || sawDecoding) ->
                "pcm_before_playback_ready" to
                    "服务端超时开播或客户端 ready 过晚；核对 RTC HFP callback→playback_ready 时序"
            sawUnmute && !sawPlaybackReady ->
                "unmute_before_playback_ready" to
                    "unmute 后应紧跟 playback_ready；勿在 unmute 时发 first_audio_played"
            !sawUnmute && sawFirstFrame ->
                "first_frame_while_muted" to
                    "hear=false 时 PCM 已到会吞首句；查 playbackRouteReady/sfxBlock"
            // This is the only success outcome: audio end was seen and speaker was never seen.
            // Anything that matches no rule falls to incomplete_or_unknown.
            sawAssistantAudioEnd && !sawSpeakerphone ->
                "ok_no_speaker_flip" to "本轮未见扬声器切路由"
            else ->
                "incomplete_or_unknown" to
                    "对照 BEGIN→PLAYBACK_READY→UNMUTE→FIRST_FRAME→STATE_*→ASSISTANT_END→ASSISTANT_AUDIO_END 缺哪步"
        }
    }

    /** 快照 helper。 */
    fun snap(
        context: Context,
        routing: Int?,
        hear: Boolean,
        playbackRouteReady: Boolean,
        playbackReadySent: Boolean,
        firstFrameSeen: Boolean,
        phase: String,
        convState: String,
    ): Snap {
        // A null routing becomes Int.MIN_VALUE, which is the same value lastRouting uses for "none
        // yet" once updateFlags copies it.
        val r = routing ?: Int.MIN_VALUE
        return Snap(
            routing = r,
            scoOn = AssistantAudioRouteSnapshot.state.scoOn,
            scoActive = BluetoothScoController.isActive(),
            speakerOn = AssistantAudioRouteSnapshot.state.speakerOn,
            mode = AssistantAudioRouteSnapshot.state.mode,
            hear = hear,
            playbackRouteReady = playbackRouteReady,
            playbackReadySent = playbackReadySent,
            firstFrameSeen = firstFrameSeen,
            sfxBlock = AssistantConnectingSfxGate.isBlockingAgentPlayback(),
            guardMsLeft = AssistantRtcAudioRoutePin.destructiveSuppressRemainingMs(),
            phase = phase,
            convState = convState,
        )
    }

    /**
     * Holds an immutable point-in-time view: some fields come from the caller, and the rest are
     * read from the audio route, SCO, SFX gate and route guard singletons when snap is built.
     */
    data class Snap(
        val routing: Int,
        val scoOn: Boolean,
        val scoActive: Boolean,
        val speakerOn: Boolean?,
        val mode: Int?,
        val hear: Boolean,
        val playbackRouteReady: Boolean,
        val playbackReadySent: Boolean,
        val firstFrameSeen: Boolean,
        val sfxBlock: Boolean,
        val guardMsLeft: Long,
        val phase: String,
        val convState: String,
    ) {
        /**
         * Renders every field on one line, showing the route both by name and by raw number so
         * unnamed values stay readable.
         */
        fun line(): String {
            val route = RealtimeVoiceAudioParams.audioRouteName(routing)
            return "snap={route=$route($routing) scoOn=$scoOn scoActive=$scoActive speakerOn=$speakerOn " +
                "mode=$mode hear=$hear rtcReady=$playbackRouteReady prSent=$playbackReadySent " +
                "firstFrame=$firstFrameSeen sfxBlock=$sfxBlock guardMs=$guardMsLeft " +
                "uiPhase=$phase conv=$convState}"
        }
    }
}
