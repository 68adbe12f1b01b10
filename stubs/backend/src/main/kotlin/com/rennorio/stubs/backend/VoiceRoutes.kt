/*
 * Stands in for the app backend's realtime voice endpoints and its voice agent:
 * /v2/ai/voice/session/{create,refresh-token,end}, /v2/ai/voice/session/location/{update,query,cancel},
 * /v2/ai/chat/workflow/ack and the voice-control WebSocket (/v2/ws/voice-control?token=).
 * State: voice sessions (owner, RTC channel and token, status, end reason), the downlink events of
 * each session (numbered, kept for replay), pending location requests and calendar workflows.
 * The agent is a plain stand-in: it greets, and answers each text the app sends from that text
 * (echo, or a tool action: open translation / recording, create or list schedules, ask for the
 * location, end the call). The RTC media itself is not served; nothing is heard over it.
 * Each turn (the user's text, the agent's words, its schedule tool results) is also written to the
 * AI-history state (ChatRoutes' sessions) under the session's aiChatSessionId, source "ai_voice".
 */
package com.rennorio.stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class VoiceSession(
    val id: String,
    val uid: Long,
    val clientSessionId: String,
    val aiChatSessionId: String,
    val locale: String,
    val channel: String,
    val userUid: Int,
    val agentUid: Int,
    val locationContextId: String?,
    var rtcToken: String,
    var tokenExpireAt: Long,
    /** The AI-history conversation (ChatRoutes' state) the call's turns are written to. */
    val history: ChatSession,
    private val messageIds: () -> Long,
) {
    /** ACTIVE until ended (by the app, the agent or a newer session of the same user). */
    var status: String = "ACTIVE"
    var endReason: String? = null
    var endedAt: Long? = null
    val generation: Long = 1L
    var eventSeq: Long = 0L
    /** Every downlink business event, in order (replayed after a gap or a reconnect). */
    val events = mutableListOf<MutableMap<String, Any?>>()
    var socket: WebSocket? = null
    var greeted = false
    var epoch = 0
    var turns = 0
    var lastAckedSeq = 0L
    var playbackReady = false
    /** Everything the app sent on the control channel, newest last. */
    val uplink = mutableListOf<Map<String, Any?>>()
    /** The agent's transcript: role to text. */
    val transcript = mutableListOf<Pair<String, String>>()

    val active: Boolean get() = status == "ACTIVE"

    /** Writes one turn to [history]: "user" or "assistant" text, or a "tool" result. */
    fun record(role: String, content: String) {
        history.messages += ChatMessage(messageIds(), role, content)
        if (history.title.isBlank() && role == "user") history.title = content.take(20)
        history.lastMessageAt = System.currentTimeMillis()
    }
}

class LocationRequest(
    val id: String,
    val sessionId: String,
    val turnId: String,
    val contextId: String?,
    val purpose: String,
) {
    /** PROCESSING → WAITING_LOCATION → COMPLETED / FAILED / CANCELLED */
    var turnStatus: String = "WAITING_LOCATION"
    var snapshotVersion: Long = 0L
    var answer: String? = null
    var reason: String? = null
    var deviceLocation: Map<String, Any?>? = null
}

class CalendarWorkflow(
    val id: String,
    val claimToken: String,
    val idempotencyKey: String,
    val sessionId: String,
    val title: String,
) {
    /** PENDING until the app acks; then the status it reported. */
    var status: String = "PENDING"
    var outcomeRef: String? = null
    var version: Long = 0L
}

class VoiceState {
    val sessions = linkedMapOf<String, VoiceSession>()
    val locationRequests = linkedMapOf<String, LocationRequest>()
    val workflows = linkedMapOf<String, CalendarWorkflow>()
    private var uidSeq = 1000
    /** How long an issued RTC token lives (tests shorten it to see the app refresh it). */
    var tokenLifetimeSeconds = 3600L
    /** The RTC service has no free channel: create answers 409 "channel is busy" (tests). */
    var busy = false

    fun nextUid(): Int = ++uidSeq

    fun activeOf(uid: Long): List<VoiceSession> = sessions.values.filter { it.uid == uid && it.active }
}

private fun Call.voice(): VoiceState = state.area("voice") { VoiceState() }

/** The voice area's state (tests read sessions, workflows and what the app sent). */
fun BackendState.voice(): VoiceState = area("voice") { VoiceState() }

/**
 * The user of the newest live session says [text]: what the RTC media would carry to the agent,
 * which this stand-in does not serve. The agent answers as it does typed text.
 */
fun BackendState.userSays(text: String) = synchronized(this) {
    val voice = voice()
    val s = voice.sessions.values.last { it.active }
    onClientEvent(voice, s, JsonObject().apply { addProperty("type", "text_input"); addProperty("text", text) })
}

/**
 * Each call gives a new random value rather than a token built with an Agora app certificate, so
 * Agora itself would refuse it for the channel.
 */
private fun newRtcToken(): String = "rtc-" + UUID.randomUUID().toString().replace("-", "")

/** RTC tokens live an hour unless the state says otherwise; expireAt is in epoch seconds. */
private fun VoiceState.tokenExpiry(): Long = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds

/**
 * The app id is a fixed placeholder rather than an Agora App ID, so these credentials cannot join
 * a real Agora channel; the channel name, both uids and the token come from the session.
 */
private fun rtcJson(s: VoiceSession): Map<String, Any?> = linkedMapOf(
    "appId" to "stub-agora-app",
    "channel" to s.channel,
    "uidType" to "int",
    "userUid" to s.userUid.toString(),
    "agentUid" to s.agentUid.toString(),
    "token" to s.rtcToken,
    "expireAt" to s.tokenExpireAt,
)

private fun isChinese(locale: String) = locale.lowercase().startsWith("zh")

private fun greetingFor(locale: String): String =
    if (isChinese(locale)) "你好，我是你的语音助手，有什么可以帮你？" else "Hi, I'm your voice assistant. How can I help?"

internal fun voiceRoutes(routes: Routes) {
    // RealtimeVoiceSessionCreateReq -> RealtimeVoiceSessionCreateResp. A user has one live voice
    // session: a new one replaces (ends) the older ones.
    routes.post("/v2/ai/voice/session/create") { call ->
        val voice = call.voice()
        val user = call.user
        val clientSessionId = call.body.need("clientSessionId")
        if (voice.busy) return@post Json.fail(409, "channel is busy")
        val locale = call.body.str("locale")?.takeIf { it.isNotBlank() } ?: "en-US"
        voice.activeOf(user.id).forEach { old -> endSession(old, "replaced_by_new_session") }
        val id = "vs_" + call.state.nextId()
        val chat = call.state.chat()
        val aiChatSessionId = call.body.str("aiChatSessionId")?.takeIf { it.isNotBlank() } ?: "vc_" + call.state.nextId()
        // A call continuing a chat writes into that conversation; otherwise a new voice one.
        val history = call.ownSession(aiChatSessionId)
            ?: ChatSession(aiChatSessionId, user.id, "voice", 0L, emptyList())
                .apply { sourceType = "ai_voice" }.also { chat.sessions[it.id] = it }
        val session = VoiceSession(
            id = id,
            uid = user.id,
            clientSessionId = clientSessionId,
            aiChatSessionId = aiChatSessionId,
            locale = locale,
            channel = "voice_$id",
            userUid = voice.nextUid(),
            agentUid = 90_000 + voice.nextUid(),
            locationContextId = call.body.str("locationContextId"),
            rtcToken = newRtcToken(),
            tokenExpireAt = voice.tokenExpiry(),
            history = history,
            messageIds = call.state::nextId,
        )
        voice.sessions[id] = session
        val policyVersion = (call.body.int("audioPolicyVersion") ?: 1).coerceIn(1, 2)
        Json.ok(
            linkedMapOf(
                "sessionId" to id,
                "provider" to "agora",
                "outputMode" to "audio",
                "capabilityTier" to "standard",
                "aiChatSessionId" to session.aiChatSessionId,
                "conversationMode" to "assistant",
                "historySourceType" to "ai_voice",
                "greetingMode" to "agent",
                "greetingText" to greetingFor(locale),
                "status" to "created",
                "sttProvider" to "stub",
                "rtc" to rtcJson(session),
                "vad" to linkedMapOf("mode" to "server", "wsUrl" to null, "token" to null, "profile" to "default"),
                "control" to linkedMapOf("wsPath" to "/v2/ws/voice-control", "protocol" to "v1"),
                "audioPolicyVersion" to policyVersion,
                "audioPolicy" to linkedMapOf(
                    "transport" to "rtc",
                    "uplink" to linkedMapOf("mode" to "rtc", "profile" to "speech_standard"),
                    "downlink" to linkedMapOf(
                        "mode" to "rtc", "codec" to "opus", "sampleRateHz" to 16000, "channels" to 1,
                        "frameDurationMs" to 20, "targetBitrateBps" to 24000,
                    ),
                ),
            ),
        )
    }

    // RealtimeVoiceSessionIdReq -> RealtimeVoiceSessionTokenResp (a new RTC token).
    routes.post("/v2/ai/voice/session/refresh-token") { call ->
        val session = call.voice().sessions[call.body.need("sessionId")]
        if (session == null || session.uid != call.user.id) return@post Json.fail(404, "session_not_found")
        if (!session.active) return@post Json.fail(410, "session_ended")
        session.rtcToken = newRtcToken()
        session.tokenExpireAt = call.voice().tokenExpiry()
        Json.ok(
            linkedMapOf(
                "sessionId" to session.id,
                "rtc" to rtcJson(session),
                "expireAt" to session.tokenExpireAt,
                "audioPolicyVersion" to 2,
            ),
        )
    }

    // RealtimeVoiceSessionEndReq {sessionId, reason}; ending an ended session is fine.
    routes.post("/v2/ai/voice/session/end") { call ->
        val session = call.voice().sessions[call.body.need("sessionId")]
        if (session == null || session.uid != call.user.id) return@post Json.fail(404, "session_not_found")
        if (session.active) endSession(session, call.body.str("reason") ?: "client_end")
        Json.ok(null)
    }

    // LocationUpdateReq {sessionId, locationRequestId?, locationContextId, deviceLocation, userDecision?}
    // -> LocationUpdateResp. With a pending request the turn is answered from the location.
    routes.post("/v2/ai/voice/session/location/update") { call ->
        val voice = call.voice()
        val session = voice.sessions[call.body.need("sessionId")]
        if (session == null || session.uid != call.user.id) return@post Json.fail(404, "session_not_found")
        val device = call.body.getAsJsonObject("deviceLocation")
        val deviceMap: Map<String, Any?> = device?.let { d ->
            Json.gson.fromJson(d, Map::class.java).entries.associate { (k, v) -> k.toString() to v }
        } ?: emptyMap()
        val revision = device?.long("revision") ?: 0L
        val requestId = call.body.str("locationRequestId")
        val request = requestId?.let { voice.locationRequests[it] }
        if (request == null) {
            // A permission sync without a pending question.
            return@post Json.ok(linkedMapOf("applied" to true, "acceptedRevision" to revision, "reason" to "OK"))
        }
        if (request.turnStatus == "CANCELLED" || request.turnStatus == "COMPLETED") {
            return@post Json.ok(
                linkedMapOf(
                    "applied" to false, "acceptedRevision" to revision, "reason" to "ALREADY_TERMINAL",
                    "turnId" to request.turnId, "turnStatus" to request.turnStatus, "locationRequestId" to request.id,
                ),
            )
        }
        request.deviceLocation = deviceMap
        val status = device?.str("status").orEmpty()
        val declined = call.body.str("userDecision") == "DECLINED"
        val lat = device?.opt("latitude")?.asDouble
        val lon = device?.opt("longitude")?.asDouble
        val zh = isChinese(session.locale)
        val (reason, answer) = when {
            declined -> "USER_DECLINED" to
                if (zh) "好的，不使用你的位置。" else "All right, I won't use your location."
            status == "AVAILABLE" && lat != null && lon != null -> "OK" to
                if (zh) "你现在的位置大约在 %.4f, %.4f。".format(lat, lon)
                else "You are at about %.4f, %.4f.".format(lat, lon)
            else -> (status.ifBlank { "LOCATION_UNAVAILABLE" }) to
                if (zh) "暂时无法获取你的位置（$status）。" else "I couldn't get your location ($status)."
        }
        request.reason = reason
        request.answer = answer
        request.turnStatus = "COMPLETED"
        request.snapshotVersion++
        pushLocationSnapshot(session, request)
        agentReply(session, answer, request.turnId)
        Json.ok(
            linkedMapOf(
                "applied" to true, "acceptedRevision" to revision, "reason" to reason,
                "turnId" to request.turnId, "turnStatus" to "PROCESSING", "locationRequestId" to request.id,
            ),
        )
    }

    // LocationQueryReq {sessionId, locationRequestId?, locationContextId?} -> LocationSnapshotData
    routes.post("/v2/ai/voice/session/location/query") { call ->
        val voice = call.voice()
        val session = voice.sessions[call.body.need("sessionId")]
        if (session == null || session.uid != call.user.id) return@post Json.fail(404, "session_not_found")
        val request = call.body.str("locationRequestId")?.let { voice.locationRequests[it] }
            ?: voice.locationRequests.values.lastOrNull { it.sessionId == session.id }
            ?: return@post Json.ok(linkedMapOf("found" to false))
        Json.ok(snapshotJson(request) + ("found" to true))
    }

    // LocationCancelReq {sessionId, locationRequestId, locationContextId?} -> LocationCancelResp
    routes.post("/v2/ai/voice/session/location/cancel") { call ->
        val voice = call.voice()
        val session = voice.sessions[call.body.need("sessionId")]
        if (session == null || session.uid != call.user.id) return@post Json.fail(404, "session_not_found")
        val request = voice.locationRequests[call.body.need("locationRequestId")]
            ?: return@post Json.fail(404, "location_request_not_found")
        if (request.turnStatus != "COMPLETED") {
            request.turnStatus = "CANCELLED"
            request.reason = "USER_CANCELLED"
            request.snapshotVersion++
            pushLocationSnapshot(session, request)
        }
        Json.ok(linkedMapOf("turnId" to request.turnId, "turnStatus" to request.turnStatus))
    }

    // AiChatWorkflowAckReq {sessionId, workflowId, claimToken, idempotencyKey?, status, outcomeRef?}
    // -> AiChatWorkflowAckResp. Only the claim holder may settle a workflow, once.
    routes.post("/v2/ai/chat/workflow/ack") { call ->
        val workflow = call.voice().workflows[call.body.need("workflowId")]
            ?: return@post Json.ok(linkedMapOf("applied" to false, "mutationStatus" to "NOT_FOUND"))
        when {
            workflow.claimToken != call.body.str("claimToken") ->
                Json.ok(linkedMapOf("applied" to false, "mutationStatus" to "VERSION_CONFLICT", "version" to workflow.version))
            workflow.status != "PENDING" ->
                Json.ok(
                    linkedMapOf(
                        "applied" to false, "mutationStatus" to "ALREADY_TERMINAL",
                        "phase" to workflow.status, "version" to workflow.version,
                    ),
                )
            else -> {
                workflow.status = call.body.need("status")
                workflow.outcomeRef = call.body.str("outcomeRef")
                workflow.version++
                Json.ok(
                    linkedMapOf(
                        "applied" to true, "mutationStatus" to "APPLIED",
                        "phase" to workflow.status, "version" to workflow.version,
                    ),
                )
            }
        }
    }

    // The voice-control WebSocket: subscribe → control_ready, then the session's business events.
    routes.get("/v2/ws/voice-control", auth = false) { call ->
        val token = call.query("token")
        val session = call.state.sessionFor(token)
            ?: return@get MockResponse().setResponseCode(401).setBody("""{"code":2004,"message":"token expired"}""")
        MockResponse().withWebSocketUpgrade(VoiceControlSocket(call.state, session.uid))
    }
}

/** One control socket: the app subscribes to its session and sends client events. */
private class VoiceControlSocket(
    private val state: BackendState,
    private val uid: Long,
) : WebSocketListener() {
    private var session: VoiceSession? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        synchronized(state) {
            val voice = state.area("voice") { VoiceState() }
            when (msg.str("type")) {
                "subscribe" -> {
                    val s = voice.sessions[msg.str("sessionId")]
                    if (s == null || s.uid != uid || !s.active) {
                        webSocket.send(
                            ev().with("type", "error").with("code", "session_ended")
                                .with("message", "session_ended").json(),
                        )
                        webSocket.close(1000, "session_ended")
                        return
                    }
                    s.socket?.takeIf { it !== webSocket }?.cancel()
                    s.socket = webSocket
                    session = s
                    webSocket.send(
                        ev().with("type", "control_ready").with("generation", s.generation)
                            .with("lastEventSeq", s.eventSeq).json(),
                    )
                    val after = if ((msg.long("generation") ?: 0L) == s.generation) msg.long("lastAppliedSeq") ?: 0L else 0L
                    replay(s, after)
                    if (!s.greeted) greet(s)
                }
                "events_ack" -> session?.lastAckedSeq = msg.long("lastAppliedSeq") ?: 0L
                "events_replay" -> session?.let { replay(it, msg.long("afterSeq") ?: 0L) }
                else -> {
                    val s = session ?: return
                    s.uplink += Json.gson.fromJson(msg, Map::class.java).entries.associate { (k, v) -> k.toString() to v }
                    onClientEvent(voice, s, msg)
                }
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = detach(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = detach(webSocket)

    private fun detach(webSocket: WebSocket) {
        synchronized(state) {
            session?.let { if (it.socket === webSocket) it.socket = null }
        }
    }

    private fun replay(s: VoiceSession, afterSeq: Long) {
        val socket = s.socket ?: return
        val missing = s.events.filter { (it["eventSeq"] as Long) > afterSeq }
        if (missing.isEmpty() && afterSeq >= s.eventSeq) return
        missing.forEach { socket.send(it.json()) }
        socket.send(
            ev().with("type", "replay_complete").with("generation", s.generation)
                .with("lastEventSeq", s.eventSeq).json(),
        )
    }
}

private fun greet(s: VoiceSession) {
    s.greeted = true
    emit(s, ev().with("type", "state").with("state", "greeting").with("epoch", s.epoch))
    speak(s, greetingFor(s.locale), "turn_greeting")
}

/** The app's client events: readiness, playback reports and typed text. */
private fun onClientEvent(voice: VoiceState, s: VoiceSession, msg: JsonObject) {
    when (msg.str("type")) {
        "client_playback_ready" -> {
            s.playbackReady = true
            // Echoed with the server's capabilities, so the app locks the completion-ack mode.
            emit(
                s,
                ev().with("type", "client_playback_ready").with("epoch", s.epoch)
                    .with("capabilities", ev().with("playbackCompletionAck", true)),
            )
        }
        "text_input" -> {
            val text = msg.str("text").orEmpty().trim()
            if (text.isEmpty()) return
            val turnId = msg.str("turnId")?.takeIf { it.isNotBlank() } ?: ("turn_" + (++s.turns))
            s.transcript += "user" to text
            s.record("user", text)
            emit(
                s,
                ev().with("type", "transcript").with("text", text).with("final", true)
                    .with("source", "text").with("turnId", turnId),
            )
            emit(s, ev().with("type", "state").with("state", "thinking").with("turnId", turnId))
            answer(voice, s, text, turnId)
        }
        else -> Unit // client_first_audio_played, client_playback_progress/complete: kept in uplink
    }
}

/** The agent's answer to one user text, computed from that text. */
private fun answer(voice: VoiceState, s: VoiceSession, text: String, turnId: String) {
    val t = text.lowercase()
    val zh = isChinese(s.locale)
    fun has(vararg words: String) = words.any { t.contains(it) }
    when {
        has("bye", "goodbye", "end the call", "hang up", "再见", "挂断", "结束通话") -> {
            agentReply(s, if (zh) "再见！" else "Goodbye!", turnId)
            emit(s, ev().with("type", "agent_session_end").with("reason", "end_call").with("turnId", turnId))
            emit(s, ev().with("type", "conversation_end").with("reason", "end_call").with("playbackStatus", "completed"))
            endSession(s, "agent_end_call", notify = false)
        }
        has("translat", "翻译") -> {
            clientAction(
                s, "enable", "translation", turnId,
                ev().with("sourceLanguage", if (zh) "zh" else "en").with("targetLanguage", if (zh) "en" else "zh"),
            )
            agentReply(s, if (zh) "好的，正在打开翻译。" else "Opening translation.", turnId)
        }
        has("record", "录音") -> {
            clientAction(s, "enable", "recording", turnId, ev())
            agentReply(s, if (zh) "好的，开始录音。" else "Starting a recording.", turnId)
        }
        has("schedule", "meeting", "remind", "calendar", "日程", "提醒", "会议") &&
            has("add", "create", "remind", "set", "book", "添加", "创建", "提醒", "安排") -> {
            val title = text.replace(Regex("(?i)^(please\\s+)?(add|create|set|book)\\s+(a\\s+)?"), "").trim()
                .ifBlank { if (zh) "新日程" else "New event" }
            val start = java.time.LocalDate.now().plusDays(1).atTime(10, 0)
            val workflow = CalendarWorkflow(
                id = "wf_" + UUID.randomUUID().toString().take(8),
                claimToken = UUID.randomUUID().toString(),
                idempotencyKey = "idem_" + UUID.randomUUID().toString().take(8),
                sessionId = s.aiChatSessionId,
                title = title,
            )
            voice.workflows[workflow.id] = workflow
            clientAction(
                s, "create", "schedule", turnId,
                ev()
                    .with("title", title)
                    .with("startTime", start.toString().replace('T', ' '))
                    .with("endTime", start.plusHours(1).toString().replace('T', ' '))
                    .with("reminderEnabled", true)
                    .with("reminderMinutesBefore", 15)
                    .with("workflowId", workflow.id)
                    .with("claimToken", workflow.claimToken)
                    .with("idempotencyKey", workflow.idempotencyKey),
            )
            agentReply(s, if (zh) "已为你安排「$title」，明天上午十点。" else "I've put \"$title\" on your calendar for tomorrow at 10:00.", turnId)
        }
        has("schedule", "calendar", "日程", "安排") -> {
            val today = java.time.LocalDate.now()
            clientAction(
                s, "query", "schedule", turnId,
                ev()
                    .with("items", emptyList<Any>())
                    .with("timezone", java.util.TimeZone.getDefault().id)
                    .with("rangeLabel", if (zh) "今天" else "today")
                    .with("startLocal", today.atStartOfDay().toString())
                    .with("endLocalExclusive", today.plusDays(1).atStartOfDay().toString())
                    .with("returnedItemCount", 0)
                    .with("totalCount", 0)
                    .with("countComplete", true)
                    .with("hasMore", false),
            )
            agentReply(s, if (zh) "今天没有安排。" else "You have nothing scheduled today.", turnId)
        }
        has("weather", "where am i", "nearby", "天气", "附近", "我在哪") -> {
            val request = LocationRequest(
                id = "loc_" + UUID.randomUUID().toString().take(8),
                sessionId = s.id,
                turnId = turnId,
                contextId = s.locationContextId,
                purpose = if (has("weather", "天气")) "weather" else "nearby",
            )
            voice.locationRequests[request.id] = request
            emit(
                s,
                ev().with("type", "location_required").with("locationRequestId", request.id)
                    .with("locationContextId", request.contextId ?: null).with("turnId", turnId)
                    .with("purpose", request.purpose).with("sessionId", s.id)
                    .with(
                        "permissionPrompt",
                        ev().with("text", if (zh) "需要你的位置来回答。" else "I need your location to answer."),
                    ),
            )
        }
        else -> agentReply(s, if (zh) "你说的是：「$text」。" else "You said: \"$text\".", turnId)
    }
}

private fun clientAction(s: VoiceSession, action: String, module: String, turnId: String, params: Ev) {
    // A schedule action is the result of the agent's schedule tool: kept in the history as such.
    if (module == "schedule") {
        s.record(
            "tool",
            ev().with("type", "tool_result").with("toolName", "${action}_schedule").with("status", "ok")
                .with("parameters", params).with("turnId", turnId).json(),
        )
    }
    emit(
        s,
        ev().with("type", "client_action").with("action", action).with("module", module)
            .with("params", params).with("turnId", turnId).with("epoch", s.epoch),
    )
}

/** One spoken reply of the agent: a new epoch, the text, its audio end, back to listening. */
private fun agentReply(s: VoiceSession, text: String, turnId: String) {
    s.epoch++
    emit(s, ev().with("type", "state").with("state", "speaking").with("epoch", s.epoch).with("turnId", turnId))
    speak(s, text, turnId)
}

private fun speak(s: VoiceSession, text: String, turnId: String) {
    val responseId = "resp_" + UUID.randomUUID().toString().take(8)
    s.transcript += "agent" to text
    s.record("assistant", text)
    emit(
        s,
        ev().with("type", "assistant_start").with("epoch", s.epoch).with("turnId", turnId)
            .with("responseId", responseId).with("sampleRate", 16000),
    )
    emit(s, ev().with("type", "assistant_delta").with("epoch", s.epoch).with("text", text).with("turnId", turnId))
    emit(s, ev().with("type", "assistant_end").with("epoch", s.epoch).with("text", text).with("turnId", turnId))
    emit(
        s,
        ev().with("type", "assistant_audio_end").with("epoch", s.epoch).with("turnId", turnId)
            .with("responseId", responseId).with("drained", true).with("fullyPlayed", true)
            // About 60 ms of speech per character.
            .with("audioDurationMs", 60 * text.length),
    )
    emit(s, ev().with("type", "state").with("state", "listening").with("turnId", turnId))
}

private fun pushLocationSnapshot(s: VoiceSession, request: LocationRequest) {
    val event = ev().apply { putAll(snapshotJson(request)) }.with("type", "location_snapshot")
    emit(s, event)
}

private fun snapshotJson(request: LocationRequest): Map<String, Any?> = linkedMapOf(
    "turnId" to request.turnId,
    "turnStatus" to request.turnStatus,
    "snapshotVersion" to request.snapshotVersion,
    "locationRequestId" to request.id,
    "reason" to request.reason,
    "answer" to request.answer?.let { linkedMapOf("content" to it) },
)

/** Numbers a downlink event, keeps it for replay and sends it when the app is subscribed. */
private fun emit(s: VoiceSession, event: Ev) {
    s.eventSeq++
    event.with("sessionId", s.id)
        .with("generation", s.generation)
        .with("eventSeq", s.eventSeq)
        .with("eventId", "${s.generation}:${s.eventSeq}")
    s.events += event
    s.socket?.send(event.json())
}

private fun endSession(s: VoiceSession, reason: String, notify: Boolean = true) {
    if (!s.active) return
    if (notify) emit(s, ev().with("type", "conversation_end").with("reason", reason))
    s.status = "ENDED"
    s.endReason = reason
    s.endedAt = System.currentTimeMillis()
}

private typealias Ev = MutableMap<String, Any?>

private fun ev(): Ev = linkedMapOf()

private fun Ev.with(key: String, value: Any?): Ev {
    this[key] = value
    return this
}

private fun Map<String, Any?>.json(): String = Json.gson.toJson(this)
