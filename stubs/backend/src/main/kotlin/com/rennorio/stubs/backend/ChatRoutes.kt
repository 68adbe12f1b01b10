/*
 * Stands in for the app backend's AI chat: chat sessions per user (create, list, rename, delete,
 * delete-all per recording or translation), their messages, the streamed answer (SSE) with
 * regenerate, speech-to-text for voice input and the location step of a location-aware question
 * (update, query, resume, cancel). The AI itself can't be had: an answer is computed from the
 * question, the session's earlier turns and the attached material (the bound recording or
 * translation id and the selected resources); speech-to-text describes the audio it was sent.
 */
package com.rennorio.stubs.backend

import com.google.gson.JsonObject
import java.time.Instant

class ChatMessage(
    val id: Long,
    val role: String,
    var content: String,
    val createTime: Long = System.currentTimeMillis(),
    val contentLanguageCode: String? = null,
) {
    /** The shape of com.example.dymestyandroid.api.MessageList. */
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "contentLanguageCode" to contentLanguageCode, "role" to role,
        "content" to content, "createTime" to createTime,
    )
}

class ChatSession(
    val id: String,
    val uid: Long,
    val chatType: String,
    val businessId: Long,
    val selectedResources: List<Map<String, Any?>>,
) {
    var title: String = ""
    /** The AI-history source: "ai_chat", or "ai_voice" for the turns of a voice call. */
    var sourceType: String = "ai_chat"
    val createdAt: Long = System.currentTimeMillis()
    var lastMessageAt: Long = createdAt
    val messages = mutableListOf<ChatMessage>()

    /** The shape of com.example.dymestyandroid.api.SessionList. */
    fun toListJson(): Map<String, Any?> = linkedMapOf(
        "sessionId" to id, "title" to title, "chatType" to chatType,
        "audioRecordId" to businessId.toInt(), "lastMessageAt" to Instant.ofEpochMilli(lastMessageAt).toString(),
    )
}

/** A turn that waits for the device location before it is answered. */
class PendingLocationTurn(val requestId: String, val sessionId: String, val question: String, val assistantId: Long) {
    var location: JsonObject? = null
    var decision: String? = null
    var revision: Long = 0
}

class ChatState {
    val sessions = linkedMapOf<String, ChatSession>()
    val pending = mutableMapOf<String, PendingLocationTurn>()

    fun of(uid: Long): List<ChatSession> = sessions.values.filter { it.uid == uid }
}

fun BackendState.chat(): ChatState = area("chat") { ChatState() }

internal fun Call.ownSession(id: String?): ChatSession? =
    id?.trim()?.let { state.chat().sessions[it] }?.takeIf { it.uid == user.id }

private fun isChinese(text: String) = text.any { it.code in 0x4E00..0x9FFF }

private val LOCATION_WORDS = listOf("附近", "在哪", "周边", "天气", "nearby", "near me", "where am i", "weather", "around me")

private fun needsLocation(question: String): Boolean = LOCATION_WORDS.any { question.lowercase().contains(it) }

/** A title from the first question: its first 20 characters. */
private fun titleFor(question: String): String = question.trim().replace(Regex("\\s+"), " ").take(20)

/** What the chat is about, from the session's bound resource and selected materials. */
private fun materialOf(s: ChatSession, zh: Boolean): String? {
    val names = s.selectedResources.mapNotNull { (it["title"] ?: it["name"] ?: it["resourceId"] ?: it["id"])?.toString() }
    return when {
        names.isNotEmpty() -> if (zh) "参考资料：${names.joinToString("、")}" else "Material: ${names.joinToString(", ")}"
        s.businessId > 0 && s.chatType == "translation" -> if (zh) "参考翻译记录 #${s.businessId}" else "Based on translation #${s.businessId}"
        s.businessId > 0 -> if (zh) "参考录音 #${s.businessId}" else "Based on recording #${s.businessId}"
        else -> null
    }
}

/**
 * The stand-in answer: it repeats the question, names the material it draws on and counts the
 * earlier turns; [variant] > 1 marks a regenerated answer, [location] adds the device position.
 */
internal fun answerFor(s: ChatSession, question: String, variant: Int = 1, location: JsonObject? = null): String {
    val zh = isChinese(question)
    val earlier = s.messages.count { it.role == "user" } - 1
    val words = question.trim().split(Regex("[\\s，。,.!?？！]+")).filter { it.isNotBlank() }
    return buildString {
        append(if (zh) "关于「${question.trim()}」：" else "About \"${question.trim()}\": ")
        append(if (zh) "这个问题包含 ${words.size} 个词、${question.trim().length} 个字符。" else "your question has ${words.size} words and ${question.trim().length} characters. ")
        materialOf(s, zh)?.let { append('\n').append(it).append(if (zh) "。" else ".") }
        if (earlier > 0) append('\n').append(if (zh) "本会话之前已有 $earlier 轮对话。" else "This session had $earlier earlier turns.")
        if (location != null) {
            val lat = location.opt("latitude")?.asDouble
            val lng = location.opt("longitude")?.asDouble
            append('\n')
            if (lat != null && lng != null) {
                append(if (zh) "你的位置约在 %.4f, %.4f。".format(lat, lng) else "You are near %.4f, %.4f.".format(lat, lng))
            } else {
                append(if (zh) "没有拿到你的位置，以下回答不含位置信息。" else "Your location is not available, so this answer leaves it out.")
            }
        }
        if (variant > 1) append('\n').append(if (zh) "（第 $variant 版回答）" else "(answer version $variant)")
    }
}

private fun suggestionsFor(question: String): List<String> {
    val q = question.trim().take(16)
    return if (isChinese(question)) listOf("再详细说说「$q」", "「$q」有哪些要点？") else listOf("Tell me more about \"$q\"", "What are the key points of \"$q\"?")
}

/** The answer as SSE: meta with both message ids, the text in small deltas, suggestions, done. */
internal fun answerStream(userId: Long?, assistantId: Long, answer: String, question: String): List<Pair<String?, String>> {
    val events = mutableListOf<Pair<String?, String>>()
    events += null to Json.gson.toJson(linkedMapOf(
        "type" to "meta", "userMessageId" to userId, "assistantMessageId" to assistantId,
        "contentLanguageCode" to if (isChinese(question)) "zh" else "en",
    ))
    answer.chunked(12).forEach { events += null to Json.gson.toJson(mapOf("type" to "text", "text" to it)) }
    events += null to Json.gson.toJson(mapOf("suggestions" to suggestionsFor(question)))
    events += null to Json.gson.toJson(mapOf("type" to "done"))
    return events
}

private fun pageJson(items: List<Map<String, Any?>>, all: Int, page: Int, size: Int): Map<String, Any?> {
    val totalPages = if (all == 0) 0 else (all + size - 1) / size
    return linkedMapOf(
        "content" to items, "totalElements" to all, "totalPages" to totalPages, "pageNumber" to page,
        "pageSize" to size, "first" to (page == 1), "last" to (page >= totalPages), "empty" to items.isEmpty(),
    )
}

private fun Call.deleteSessions(ids: List<String>, chatType: String?): Boolean {
    val chat = state.chat()
    val own = ids.mapNotNull { ownSession(it) }.filter { chatType == null || it.chatType == chatType }
    own.forEach { chat.sessions.remove(it.id) }
    return own.isNotEmpty() || ids.isEmpty()
}

private fun JsonObject.idList(): List<String> =
    (opt("sessionIds")?.asJsonArray?.map { it.asString } ?: emptyList()) + listOfNotNull(str("sessionId"))

internal fun chatRoutes(routes: Routes) {
    // SessionCreateBody {chatType, id (business id), timezone, selectedResources} -> SessionCreateResp
    routes.post("/v2/ai/chat/sessions/create") { call ->
        val chatType = call.body.str("chatType")?.takeIf { it.isNotBlank() } ?: "recording"
        val resources = call.body.opt("selectedResources")?.asJsonArray?.map {
            @Suppress("UNCHECKED_CAST")
            Json.gson.fromJson(it, Map::class.java) as Map<String, Any?>
        } ?: emptyList()
        val session = ChatSession("cs_" + call.state.nextId(), call.user.id, chatType, call.body.long("id") ?: 0L, resources)
        call.state.chat().sessions[session.id] = session
        Json.ok(linkedMapOf("sessionId" to session.id, "selectedResources" to resources.takeIf { it.isNotEmpty() }))
    }

    // GetSessionsListReq {pageNum, pageSize, chatType?, id?} -> SessionListBack, newest message first
    routes.post("/v2/ai/chat/sessions/list") { call ->
        val chatType = call.body.str("chatType")?.takeIf { it.isNotBlank() }
        val bid = call.body.long("id")?.takeIf { it > 0 }
        val all = call.state.chat().of(call.user.id)
            .filter { chatType == null || it.chatType == chatType }
            .filter { bid == null || it.businessId == bid }
            .sortedByDescending { it.lastMessageAt }
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 20).coerceIn(1, 100)
        Json.ok(pageJson(all.drop((page - 1) * size).take(size).map { it.toListJson() }, all.size, page, size))
    }

    routes.post("/v2/ai/chat/sessions/rename") { call ->
        val s = call.ownSession(call.body.need("sessionId")) ?: return@post Json.fail(404, "session not found")
        s.title = call.body.need("title").trim().take(80)
        Json.ok(null)
    }

    // GetMessageListReq {pageNum, pageSize, sessionId} -> MessageListBack, oldest first
    routes.post("/v2/ai/chat/sessions/messages") { call ->
        val s = call.ownSession(call.body.need("sessionId")) ?: return@post Json.fail(404, "session not found")
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 50).coerceIn(1, 200)
        Json.ok(pageJson(s.messages.drop((page - 1) * size).take(size).map { it.toJson() }, s.messages.size, page, size))
    }

    // DeleteSessionReq {sessionId? | sessionIds?}
    routes.post("/v2/ai/chat/sessions/delete") { call ->
        if (call.deleteSessions(call.body.idList(), null)) Json.ok(null) else Json.fail(404, "session not found")
    }
    for (type in listOf("recording", "translation")) {
        routes.post("/v2/ai/chat/$type/sessions/delete") { call ->
            if (call.deleteSessions(call.body.idList(), type)) Json.ok(null) else Json.fail(404, "session not found")
        }
        // DeleteAllSessionsReq {id}: every session of this kind bound to that business id
        routes.post("/v2/ai/chat/$type/sessions/delete-all") { call ->
            val bid = call.body.long("id") ?: throw BadRequest("missing id")
            val chat = call.state.chat()
            chat.of(call.user.id).filter { it.chatType == type && it.businessId == bid }.forEach { chat.sessions.remove(it.id) }
            Json.ok(null)
        }
    }

    // StreamChatReq -> SSE. branchFromMessageId drops that user message and everything after it
    // (an edited question). A location question without a known position asks for it first.
    routes.post("/v2/ai/chat/stream") { call ->
        val s = call.ownSession(call.body.need("sessionId")) ?: return@post Json.fail(404, "session not found")
        val question = call.body.need("message").trim()
        call.body.long("branchFromMessageId")?.let { from ->
            val idx = s.messages.indexOfFirst { it.id == from }
            if (idx >= 0) while (s.messages.size > idx) s.messages.removeAt(s.messages.lastIndex)
        }
        val user = ChatMessage(call.state.nextId(), "user", question)
        s.messages += user
        if (s.title.isBlank()) s.title = titleFor(question)
        s.lastMessageAt = System.currentTimeMillis()
        val assistantId = call.state.nextId()
        val clientDeclaresLocation = (call.body.int("clientLocationVersion") ?: 0) > 0
        if (clientDeclaresLocation && needsLocation(question)) {
            val requestId = "loc_" + call.state.nextId()
            call.state.chat().pending[requestId] = PendingLocationTurn(requestId, s.id, question, assistantId)
            val zh = isChinese(question)
            return@post Json.sse(listOf(
                null to Json.gson.toJson(linkedMapOf("type" to "meta", "userMessageId" to user.id, "assistantMessageId" to assistantId)),
                null to Json.gson.toJson(linkedMapOf(
                    "type" to "location_required",
                    "data" to linkedMapOf(
                        "locationRequestId" to requestId,
                        "locationContextId" to call.body.str("locationContextId"),
                        "turnStatus" to "WAITING_LOCATION",
                        "permissionPrompt" to mapOf("text" to if (zh) "回答这个问题需要你的位置，是否允许？" else "This answer needs your location. Allow it?"),
                    ),
                )),
                null to Json.gson.toJson(mapOf("type" to "done")),
            ))
        }
        val answer = answerFor(s, question)
        s.messages += ChatMessage(assistantId, "assistant", answer, contentLanguageCode = if (isChinese(question)) "zh" else "en")
        s.lastMessageAt = System.currentTimeMillis()
        Json.sse(answerStream(user.id, assistantId, answer, question))
    }

    // RestartStreamChatReq {sessionId, chatType, assistantMessageId, currentUserMessageId?} -> SSE;
    // the assistant message keeps its id and gets a new answer to the question before it.
    routes.post("/v2/ai/chat/stream/regenerate") { call ->
        val s = call.ownSession(call.body.need("sessionId")) ?: return@post Json.fail(404, "session not found")
        val aid = call.body.long("assistantMessageId") ?: throw BadRequest("missing assistantMessageId")
        val idx = s.messages.indexOfFirst { it.id == aid && it.role == "assistant" }
        if (idx < 0) return@post Json.fail(404, "message not found")
        val question = s.messages.subList(0, idx).lastOrNull { it.role == "user" }?.content.orEmpty()
        val variant = (Regex("\\((?:answer version|第) ?(\\d+)").find(s.messages[idx].content)?.groupValues?.get(1)?.toIntOrNull() ?: 1) + 1
        while (s.messages.size > idx + 1) s.messages.removeAt(s.messages.lastIndex)
        val answer = answerFor(s, question, variant)
        s.messages[idx].content = answer
        s.lastMessageAt = System.currentTimeMillis()
        Json.sse(answerStream(null, aid, answer, question))
    }

    // ?format=m4a, raw audio body -> AiChatSttResp. The stand-in describes what it heard: the
    // audio's length estimated from its size (about 4 KB per second of compressed speech).
    routes.post("/v2/ai/chat/stt") { call ->
        val bytes = call.request.bodySize
        if (bytes <= 0L) return@post Json.fail(400, "empty audio")
        val seconds = (bytes / 4000L).coerceAtLeast(1L)
        val format = call.query("format") ?: "m4a"
        val text = "Voice message of about $seconds seconds ($format)"
        Json.ok(linkedMapOf("text" to text, "speakerLabeledText" to "Speaker 1: $text"))
    }

    // LocationUpdateReq -> LocationUpdateResp; the pending turn is then answered through resume.
    routes.post("/v2/ai/chat/location/update") { call ->
        call.ownSession(call.body.need("sessionId")) ?: return@post Json.fail(404, "session not found")
        val requestId = call.body.str("locationRequestId")
        val turn = requestId?.let { call.state.chat().pending[it] }
            ?: return@post Json.ok(linkedMapOf("applied" to false, "reason" to "NO_PENDING_REQUEST", "turnStatus" to "COMPLETED"))
        val loc = call.body.opt("deviceLocation")?.asJsonObject
        turn.location = loc
        turn.decision = call.body.str("userDecision")
        turn.revision = loc?.long("revision") ?: (turn.revision + 1)
        val status = loc?.str("status")?.uppercase().orEmpty()
        Json.ok(linkedMapOf(
            "applied" to true, "acceptedRevision" to turn.revision,
            "reason" to if (status == "AVAILABLE" || status == "OK") "OK" else status.ifBlank { "LOCATION_UNAVAILABLE" },
            "turnId" to turn.assistantId.toString(), "turnStatus" to "PROCESSING", "locationRequestId" to turn.requestId,
        ))
    }

    routes.post("/v2/ai/chat/location/query") { call ->
        val turn = call.body.str("locationRequestId")?.let { call.state.chat().pending[it] }
        Json.ok(linkedMapOf(
            "applied" to (turn?.location != null),
            "turnStatus" to if (turn == null) "COMPLETED" else if (turn.location == null) "WAITING_LOCATION" else "PROCESSING",
            "locationRequestId" to turn?.requestId,
        ))
    }

    routes.post("/v2/ai/chat/location/cancel") { call ->
        call.body.str("locationRequestId")?.let { call.state.chat().pending.remove(it) }
        Json.ok(null)
    }

    // LocationResumeReq {sessionId, locationRequestId, locationContextId} -> SSE: the snapshot of
    // the finished turn with its answer.
    routes.post("/v2/ai/chat/location/resume") { call ->
        val s = call.ownSession(call.body.need("sessionId")) ?: return@post Json.fail(404, "session not found")
        val turn = call.state.chat().pending.remove(call.body.need("locationRequestId"))
            ?: return@post Json.fail(404, "location request not found")
        val answer = answerFor(s, turn.question, location = turn.location ?: JsonObject())
        s.messages += ChatMessage(turn.assistantId, "assistant", answer)
        s.lastMessageAt = System.currentTimeMillis()
        // The answer arrives whole in the snapshot, which the app shows in place of the prompt.
        val events = mutableListOf<Pair<String?, String>>()
        events += null to Json.gson.toJson(linkedMapOf(
            "type" to "location_snapshot",
            "data" to linkedMapOf("turnStatus" to "COMPLETED", "answer" to mapOf("content" to answer), "locationRequestId" to turn.requestId),
        ))
        events += null to Json.gson.toJson(mapOf("type" to "done"))
        Json.sse(events)
    }
}
