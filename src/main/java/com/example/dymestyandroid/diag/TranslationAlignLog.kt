/*
 * Formats one key=value diagnostic line per translation event and hands it to
 * AlignDiag.translation. A shared map from segmentKey to client receive time links each source
 * record to the later translation record for the same key. Both sessionStart and sessionEnd empty
 * that map, so latency is only measured within one session. For the latency to be computed, source
 * must be logged before translation for that key. Missing optional values print as "-" for text
 * and booleans and as -1 for numbers.
 */
package com.example.dymestyandroid.diag

import com.example.dymestyandroid.logging.AlignDiag
import java.util.concurrent.ConcurrentHashMap

/**
 * TRANSLATION 模式链路对齐日志。
 *
 * 阶段：source（识别原文到达客户端）→ translation（译文到达）→ tts（播放门闸）。
 * 每条原文按 segmentKey 记录客户端接收时刻（`clientRxMs`）；译文到达时据此计算 latencyMs（不小于 0，缺失时为 -1）。
 */
object TranslationAlignLog {

    /**
     * Entries are only removed by clearSession, so the map grows with each distinct segmentKey
     * until the session starts or ends. ConcurrentHashMap allows source and translation to be
     * called from different threads.
     */
    private val sourceClientRxMs = ConcurrentHashMap<String, Long>()

    fun clearSession() {
        sourceClientRxMs.clear()
    }

    fun sessionStart(
        mode: String,
        via: String,
        reason: String = "start",
        fromLang: String? = null,
        toLang: String? = null,
        speechRate: Float? = null,
        voiceId: String? = null,
        voiceName: String? = null,
        inputDevice: String = "unknown",
        scoActive: Boolean? = null,
        glasses: Boolean? = null,
        netQuality: String? = null,
        backlogMs: Long? = null,
        bps: Long? = null,
        congested: Boolean? = null,
        banner: String? = null,
        translationSessionId: String? = null
    ) {
        // Clearing first means a translation whose source arrived in an earlier session logs
        // latencyMs=-1 instead of a span across sessions.
        clearSession()
        AlignDiag.translation(
            "event=SESSION_START " +
                "mode=$mode reason=$reason via=$via fromLang=${fromLang ?: "-"} toLang=${toLang ?: "-"} " +
                "speechRate=${speechRate ?: -1} voiceId=${voiceId ?: "-"} voiceName=${voiceName ?: "-"} " +
                "inputDevice=$inputDevice scoActive=${scoActive ?: "-"} glasses=${glasses ?: "-"} " +
                "netQuality=${netQuality ?: "-"} backlogMs=${backlogMs ?: -1} bps=${bps ?: -1} " +
                "congested=${congested ?: "-"} banner=${banner ?: "-"} " +
                "translationSessionId=${translationSessionId ?: "-"} clientMs=${System.currentTimeMillis()}"
        )
    }

    fun sessionEnd(
        mode: String,
        reason: String,
        via: String,
        durMs: Long? = null,
        translationSessionId: String? = null,
        netQuality: String? = null,
        backlogMs: Long? = null,
        bps: Long? = null
    ) {
        AlignDiag.translation(
            "event=SESSION_END mode=$mode reason=$reason via=$via durMs=${durMs ?: -1} " +
                "translationSessionId=${translationSessionId ?: "-"} netQuality=${netQuality ?: "-"} " +
                "backlogMs=${backlogMs ?: -1} bps=${bps ?: -1} clientMs=${System.currentTimeMillis()}"
        )
        // The end line is written before clearing, but it never reads the map, so the order only
        // matters for later calls.
        clearSession()
    }

    fun source(
        mode: String,
        segmentKey: String,
        segmentId: String? = null,
        streamIndex: Int? = null,
        text: String,
        serverTs: Long? = null,
        inputDevice: String = "unknown",
        fromLang: String? = null,
        toLang: String? = null,
        netQuality: String? = null,
        backlogMs: Long? = null,
        bps: Long? = null,
        congested: Boolean? = null,
        speaker: String? = null
    ) {
        // One timestamp serves both the map entry and the logged clientRxMs, so the two always
        // match.
        val clientRxMs = System.currentTimeMillis()
        // A repeated segmentKey overwrites the earlier time, so latency is measured from the
        // latest source line for that key.
        sourceClientRxMs[segmentKey] = clientRxMs
        AlignDiag.translation(
            "event=SOURCE " +
                "mode=$mode segmentKey=$segmentKey segmentId=${segmentId ?: "-"} " +
                "streamIndex=${streamIndex ?: -1} speaker=${speaker ?: "-"} " +
                "text=${AlignDiag.preview(text)} " +
                "serverTs=${serverTs ?: -1} clientRxMs=$clientRxMs inputDevice=$inputDevice " +
                "fromLang=${fromLang ?: "-"} toLang=${toLang ?: "-"} " +
                "netQuality=${netQuality ?: "-"} backlogMs=${backlogMs ?: -1} bps=${bps ?: -1} " +
                "congested=${congested ?: "-"}"
        )
    }

    fun translation(
        mode: String,
        segmentKey: String,
        translated: String,
        serverTs: Long? = null,
        speechRate: Float? = null,
        voiceId: String? = null,
        inputDevice: String = "unknown",
        netQuality: String? = null,
        backlogMs: Long? = null,
        bps: Long? = null,
        speaker: String? = null
    ) {
        val clientRxMs = System.currentTimeMillis()
        // The entry is read, not removed, so several translations for one key all measure from the
        // same source time.
        val rxFromSource = sourceClientRxMs[segmentKey]
        // Example: source at 1000 and translation at 1350 gives 350. If the clock stepped back and
        // the result would be -20, it is clamped to 0. A missing source entry gives -1.
        val latencyMs = rxFromSource?.let { (clientRxMs - it).coerceAtLeast(0L) } ?: -1L
        AlignDiag.translation(
            "event=TRANSLATION " +
                "mode=$mode segmentKey=$segmentKey speaker=${speaker ?: "-"} " +
                "translated=${AlignDiag.preview(translated)} " +
                "serverTs=${serverTs ?: -1} clientRxMs=$clientRxMs latencyMs=$latencyMs " +
                "speechRate=${speechRate ?: -1} voiceId=${voiceId ?: "-"} inputDevice=$inputDevice " +
                "netQuality=${netQuality ?: "-"} backlogMs=${backlogMs ?: -1} bps=${bps ?: -1}"
        )
    }

    /**
     * Records the playback gate decision for a segment. It neither reads nor writes the map, so it
     * carries no latency, only its own clientMs.
     */
    fun tts(
        segmentKey: String,
        gate: String,
        reason: String? = null,
        speechRate: Float? = null,
        voiceId: String? = null
    ) {
        AlignDiag.translation(
            "event=TTS segmentKey=$segmentKey gate=$gate reason=${reason ?: "-"} " +
                "speechRate=${speechRate ?: -1} voiceId=${voiceId ?: "-"} clientMs=${System.currentTimeMillis()}"
        )
    }
}
