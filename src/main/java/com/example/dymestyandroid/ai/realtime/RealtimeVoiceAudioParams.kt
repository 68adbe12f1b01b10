/*
 * Groups the Agora RtcEngine audio setup for the AI voice link: base AEC, ANS, AGC and AINS
 * settings, the AEC split sample rate derived from the assistant output rate, and checks on
 * routing codes. Every setParameters write goes through setLoggedParameters, which logs the
 * elapsed time, thread and return value. The apply and update functions catch any Throwable and
 * log it, so engine errors never reach the caller.
 */
package com.example.dymestyandroid.ai.realtime

import android.os.SystemClock
import io.agora.rtc2.RtcEngine

/**
 * 声网 AI 链路音频子参数。
 */
object RealtimeVoiceAudioParams {

    private const val TAG = "VoiceRtc"

    /** 输出采样率缺省值 */
    const val DEFAULT_ASSISTANT_OUTPUT_SAMPLE_RATE = 16000

    fun normalizeOutputSampleRate(rawHz: Int?): Int {
        val n = rawHz ?: return DEFAULT_ASSISTANT_OUTPUT_SAMPLE_RATE
        if (n <= 0) return DEFAULT_ASSISTANT_OUTPUT_SAMPLE_RATE
        if (n == 16000 || n == 24000) return n
        // Other rates snap to a supported one at the 20000 threshold. For example, 8000 becomes
        // 16000, while 22050 and 48000 both become 24000.
        return if (n <= 20000) 16000 else 24000
    }

    /** 路由数值转可读名称，用于日志 */
    fun audioRouteName(routing: Int): String = when (routing) {
        -1 -> "DEFAULT"
        0 -> "有线耳机(HEADSET)"
        1 -> "听筒(EARPIECE)"
        2 -> "有线耳机无麦(HEADSETNOMIC)"
        3 -> "手机扬声器(SPEAKERPHONE)"
        4 -> "外放喇叭(LOUDSPEAKER)"
        5 -> "蓝牙眼镜HFP"
        10 -> "蓝牙A2DP"
        // Integer.MIN_VALUE serves as the "no routing callback yet" marker, and both
        // confirmed-route checks reject it.
        Integer.MIN_VALUE -> "UNKNOWN(未回调)"
        else -> "OTHER($routing)"
    }

    /**
     * 路由已确认且为眼镜 HFP（routing=5）。
     */
    fun isConfirmedGlassesHfpPlaybackRoute(routeConfirmed: Boolean, routing: Int?): Boolean =
        routeConfirmed && routing != null && routing != Integer.MIN_VALUE && isGlassesHfpPlaybackRoute(routing)

    /**
     * 路由已确认且为眼镜出声路径（routing 为 5 或 10）。
     */
    fun isConfirmedGlassesPlaybackRoute(
        routeConfirmed: Boolean,
        routing: Int?,
    ): Boolean {
        // A null, unconfirmed or MIN_VALUE routing is never treated as a glasses route, even if it
        // would otherwise match.
        if (!routeConfirmed || routing == null || routing == Integer.MIN_VALUE) return false
        return isGlassesPlaybackRoute(routing)
    }

    /**
     * 设置引擎参数，并记录耗时、线程与返回值。
     */
    private fun setLoggedParameters(engine: RtcEngine, params: String) {
        // elapsedRealtime is monotonic, so costMs is unaffected by changes to the wall clock.
        val monoStart = SystemClock.elapsedRealtime()
        val ret = engine.setParameters(params)
        val monoEnd = SystemClock.elapsedRealtime()
        // The return code is only logged and never checked.
        VoiceRtcDiag.i(TAG, "AUDIO_PARAM engine=${System.identityHashCode(engine)} monoMs=$monoStart costMs=${monoEnd - monoStart} thread=${Thread.currentThread().name} params=$params ret=$ret")
    }

    /**
     * AI 公共子参数：开启 AEC/ANS，关闭 AGC，开启 AINS。
     * 不设 min_playout_time。
     */
    fun applyBaseAiAudio(engine: RtcEngine) {
        try {
            setLoggedParameters(engine, "{\"che.audio.aec.enable\":true}")
            setLoggedParameters(engine, "{\"che.audio.ans.enable\":true}")
            setLoggedParameters(engine, "{\"che.audio.agc.enable\":false}")
            // As with the setParameters calls, the AINS return code is logged but not acted on.
            val ainsRet = engine.setAINSMode(true, 1)
            VoiceRtcDiag.i(
                TAG,
                "AUDIO_PARAM engine=${System.identityHashCode(engine)} monoMs=${SystemClock.elapsedRealtime()} AINS=true mode=1 ret=$ainsRet",
            )
            VoiceRtcDiag.i(TAG, "AUDIO_PLAYOUT_POLICY policy=sdk_default min_playout_override=none")
        } catch (e: Throwable) {
            VoiceRtcDiag.e(TAG, "applyBaseAiAudio failed: ${e.message}", e)
        }
    }

    /** 按输出采样率写 split_srate_for_48k */
    fun applyAiAudioParams(engine: RtcEngine, isNearField: Boolean, assistantSrHz: Int) {
        // Input is normalized here too, so a value of 0 or below becomes 16000.
        val sr = normalizeOutputSampleRate(assistantSrHz)
        try {
            setLoggedParameters(engine, "{\"che.audio.aec.split_srate_for_48k\":$sr}")
            VoiceRtcDiag.i(
                TAG,
                "AUDIO_SF_POLICY policy=sdk_default custom_overrides=none nearField=$isNearField splitSr=$sr",
            )
        } catch (e: Throwable) {
            VoiceRtcDiag.e(TAG, "applyAiAudioParams failed: ${e.message}", e)
        }
    }

    fun updateSplitSampleRate(engine: RtcEngine, assistantSrHz: Int) {
        val sr = normalizeOutputSampleRate(assistantSrHz)
        try {
            setLoggedParameters(engine, "{\"che.audio.aec.split_srate_for_48k\":$sr}")
            VoiceRtcDiag.d(TAG, "updated split_srate_for_48k=$sr")
        } catch (e: Throwable) {
            VoiceRtcDiag.e(TAG, "updateSplitSampleRate failed: ${e.message}", e)
        }
    }

    /**
     * Codes not listed here, including the MIN_VALUE marker, count as far field.
     */
    fun isNearFieldRoute(routing: Int): Boolean = when (routing) {
        3 -> false // SPEAKERPHONE
        4 -> false // LOUDSPEAKER
        -1 -> false // DEFAULT
        0 -> true // HEADSET
        1 -> true // EARPIECE
        2 -> true // HEADSETNOMIC
        5 -> true // 蓝牙眼镜 HFP
        10 -> true // 蓝牙 A2DP
        else -> false
    }

    /** 眼镜 HFP 出声路径（routing=5） */
    fun isGlassesHfpPlaybackRoute(routing: Int): Boolean =
        routing == 5

    /**
     * 眼镜出声路径：HFP(5) 或 A2DP(10)。
     */
    fun isGlassesPlaybackRoute(routing: Int): Boolean =
        routing == 5 ||
            routing == 10
}
