/*
 * Holds the rules for negotiating the realtime voice audio policy version and for reading the
 * policy the server returns. Error checks use an HTTP status plus free-text message. Fallback to
 * v1 needs 403 or 501 with a v2-disabled or unsupported fragment, and a version conflict needs 409
 * with its own fragment. Busy detection rules that conflict out first. Every fragment test goes
 * through messageContains, which ignores case and is false for null or blank text, and the object
 * keeps no state.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.api.RealtimeVoiceAudioPolicy
import com.example.dymestyandroid.api.RealtimeVoiceAudioPolicyDownlink
import com.example.dymestyandroid.api.RealtimeVoiceAudioPolicyUplink
import org.json.JSONObject

/**
 * 语音音频策略协商辅助函数。
 *
 * 关键约束：
 * - 仅在服务端“明确拒绝 v2”时降级 v1；协议版本冲突（409 version_conflict）不降级。
 */
internal object VoiceAudioPolicy {
    const val VERSION_V1: Int = 1
    const val VERSION_V2: Int = 2

    const val DEFAULT_REQUESTED_VERSION: Int = VERSION_V2

    /** 服务端表达“v2 被禁用”的错误码片段。 */
    const val ERR_V2_DISABLED: String = "audio_policy_v2_disabled"

    /** 服务端表达“版本不支持”的错误码片段。 */
    const val ERR_UNSUPPORTED: String = "unsupported_audio_policy_version"

    /** 服务端表达“版本冲突”的错误码片段。 */
    const val ERR_VERSION_CONFLICT: String = "audio_policy_version_conflict"

    const val ERR_AUDIO_OUTPUT_FAILED: String = "audio_output_failed"

    const val UPLINK_PROFILE_SPEECH_STANDARD: String = "speech_standard"

    fun normalizeNegotiatedVersion(raw: Int?): Int {
        // 缺省字段按旧链路处理
        if (raw == null) return VERSION_V1
        // Anything but 2 collapses to v1, e.g. 3 or 0 both return 1, so an unrecognised version is
        // handled as the older link.
        return if (raw == VERSION_V2) VERSION_V2 else VERSION_V1
    }

    /**
     * Example: (403, "Forbidden: audio_policy_v2_disabled") returns true, while 409 or 500 with
     * the same text returns false because of the status gate.
     */
    fun shouldFallbackToV1(httpCode: Int, message: String?): Boolean {
        // 仅当明确拒绝 v2 时才切回 v1。
        if (httpCode != 403 && httpCode != 501) return false
        return messageContains(message, ERR_V2_DISABLED) || messageContains(message, ERR_UNSUPPORTED)
    }

    fun isVersionConflict(httpCode: Int, message: String?): Boolean {
        return httpCode == 409 && messageContains(message, ERR_VERSION_CONFLICT)
    }

    /**
     * 仅识别明确的忙态冲突，避免把 version_conflict 等其它 409 语义误判为 busy。
     */
    fun isVoiceCreateHttpConflict(message: String?): Boolean {
        if (message.isNullOrBlank()) return false
        // Excluded first so a message carrying the version-conflict fragment is never reported as
        // busy, even if it also contains "(409)".
        if (isVersionConflict(409, message)) return false
        // A bare "Conflict" is not enough and must appear together with "busy"; all matching
        // ignores case.
        return messageContains(message, "(409)") ||
            messageContains(message, "channel is busy") ||
            (messageContains(message, "Conflict") && messageContains(message, "busy"))
    }

    fun isAudioOutputFailed(reasonOrMessage: String?): Boolean {
        return messageContains(reasonOrMessage, ERR_AUDIO_OUTPUT_FAILED) ||
            messageContains(reasonOrMessage, "tts_locale_unsupported") ||
            messageContains(reasonOrMessage, "tts_voice_locale_mismatch") ||
            messageContains(reasonOrMessage, "tts_preference_unavailable")
    }

    fun parseAudioPolicy(json: JSONObject?): RealtimeVoiceAudioPolicy? {
        if (json == null) return null
        val uplinkJson = json.optJSONObject("uplink")
        val downlinkJson = json.optJSONObject("downlink")
        // A non-null input always yields a policy, even when every field is null; a missing or
        // non-object uplink or downlink becomes null, and blank strings become null.
        return RealtimeVoiceAudioPolicy(
            transport = json.optString("transport", "").takeIf { it.isNotBlank() },
            uplink = uplinkJson?.let { obj ->
                RealtimeVoiceAudioPolicyUplink(
                    mode = obj.optString("mode", "").takeIf { it.isNotBlank() },
                    profile = obj.optString("profile", "").takeIf { it.isNotBlank() }
                )
            },
            downlink = downlinkJson?.let { obj ->
                RealtimeVoiceAudioPolicyDownlink(
                    mode = obj.optString("mode", "").takeIf { it.isNotBlank() },
                    codec = obj.optString("codec", "").takeIf { it.isNotBlank() },
                    sampleRateHz = if (obj.has("sampleRateHz") && !obj.isNull("sampleRateHz")) obj.optInt("sampleRateHz") else null,
                    channels = if (obj.has("channels") && !obj.isNull("channels")) obj.optInt("channels") else null,
                    frameDurationMs = if (obj.has("frameDurationMs") && !obj.isNull("frameDurationMs")) obj.optInt("frameDurationMs") else null,
                    targetBitrateBps = if (obj.has("targetBitrateBps") && !obj.isNull("targetBitrateBps")) obj.optInt("targetBitrateBps") else null
                )
            }
        )
    }

    fun optAudioPolicyVersion(json: JSONObject): Int? {
        // Same guard as the downlink numbers: an absent or JSON-null key gives null rather than 0.
        return if (json.has("audioPolicyVersion") && !json.isNull("audioPolicyVersion")) json.optInt("audioPolicyVersion") else null
    }

    fun optAudioPolicyApplied(json: JSONObject): Boolean? {
        return if (json.has("audioPolicyApplied") && !json.isNull("audioPolicyApplied")) json.optBoolean("audioPolicyApplied") else null
    }

    /**
     * Missing parts print as "null", e.g. no downlink gives
     * "downlink=null/null/nullHz/nullch/nullms/nullbps".
     */
    fun summarize(policy: RealtimeVoiceAudioPolicy?): String {
        if (policy == null) return "null"
        val uplink = policy.uplink
        val downlink = policy.downlink
        return "transport=${policy.transport} " +
            "uplink=${uplink?.mode}/${uplink?.profile} " +
            "downlink=${downlink?.mode}/${downlink?.codec}/${downlink?.sampleRateHz}Hz/${downlink?.channels}ch/${downlink?.frameDurationMs}ms/${downlink?.targetBitrateBps}bps"
    }

    fun isV2(negotiatedVersion: Int): Boolean = negotiatedVersion == VERSION_V2

    fun messageContains(message: String?, keyword: String): Boolean {
        if (message.isNullOrBlank()) return false
        return message.contains(keyword, ignoreCase = true)
    }
}
