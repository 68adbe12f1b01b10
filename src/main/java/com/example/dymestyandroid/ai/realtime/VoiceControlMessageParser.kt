/*
 * Sorts an incoming control-channel JSON frame into one Parsed variant by its "type" field. Known
 * control types carry extracted fields or the whole frame. The three protocol types events_replay,
 * subscribe and events_ack map to Unknown, and any other non-blank type passes through as
 * Business. The parser holds no state.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONObject

/**
 * 语音控制面消息分类：只负责把文本帧映射为会话可用的动作。
 */
internal object VoiceControlMessageParser {

    sealed class Parsed {
        /**
         * Pending and RemoteAttachPending get null when the reason is blank or missing.
         */
        data class Pending(val reason: String?) : Parsed()
        data class Snapshot(val json: JSONObject) : Parsed()
        /**
         * Built with 0 for any missing number, unlike ReplayComplete, whose fields stay null when
         * the key is absent.
         */
        data class Ready(val generation: Long, val lastEventSeq: Long) : Parsed()
        data class ReplayComplete(
            val generation: Long?,
            val lastEventSeq: Long?
        ) : Parsed()

        data class Error(val json: JSONObject) : Parsed()
        data class RemoteAttachPending(val reason: String?) : Parsed()
        data class Unknown(val type: String) : Parsed()
        data class Business(val json: JSONObject) : Parsed()
    }

    fun parse(json: JSONObject): Parsed {
        // A missing "type" reads as "", which reaches the else branch and yields
        // Unknown("unknown").
        return when (val type = json.optString("type")) {
            "control_pending" ->
                Parsed.Pending(json.optString("reason").ifBlank { null })

            "control_snapshot" -> Parsed.Snapshot(json)

            "control_ready" ->
                Parsed.Ready(
                    generation = json.optLong("generation", 0L),
                    lastEventSeq = json.optLong("lastEventSeq", 0L)
                )

            "replay_complete" ->
                Parsed.ReplayComplete(
                    generation = if (json.has("generation")) json.optLong("generation") else null,
                    lastEventSeq = if (json.has("lastEventSeq")) json.optLong("lastEventSeq") else null
                )

            "error" -> Parsed.Error(json)

            "remote_agent_attach_pending" ->
                Parsed.RemoteAttachPending(json.optString("reason").ifBlank { null })

            "events_replay" -> Parsed.Unknown(type)

            "subscribe" -> Parsed.Unknown(type)

            "events_ack" -> Parsed.Unknown(type)

            else -> if (type.isBlank()) Parsed.Unknown("unknown") else Parsed.Business(json)
        }
    }
}
