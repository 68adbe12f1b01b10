/*
 * Stands in for the app backend's AI conversation history (/v2/ai/history/conversations/list, search, detail, delete): the
 * signed-in user's AI chat sessions (ChatRoutes' state, source type "ai_chat", or "ai_voice" for the
 * turns VoiceRoutes writes there) as a paged list
 * newest first, a keyword search over their messages with snippets and highlight ranges, a paged
 * detail (optionally the page that holds an anchor message) and delete.
 */
package com.rennorio.stubs.backend

import java.time.Instant

private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** The shape of com.example.dymestyandroid.api.AiConversationHistoryItemResp. */
private fun ChatSession.toHistoryJson(): Map<String, Any?> = linkedMapOf(
    "sourceType" to sourceType,
    "conversationId" to id,
    "chatType" to chatType,
    "audioRecordId" to businessId.takeIf { it > 0 },
    "title" to title.ifBlank { messages.firstOrNull { it.role == "user" }?.content?.take(20) ?: "" },
    "summary" to messages.lastOrNull { it.role == "assistant" }?.content?.take(60),
    "status" to "completed",
    "startedAt" to iso(createdAt),
    "lastMessageAt" to iso(lastMessageAt),
    "endedAt" to iso(lastMessageAt),
    "durationSeconds" to ((lastMessageAt - createdAt) / 1000L).toInt(),
    "messageCount" to messages.size,
)

private fun ChatMessage.toHistoryMessageJson(index: Int): Map<String, Any?> = linkedMapOf(
    "id" to id, "role" to role, "content" to content, "status" to "completed", "turnId" to null,
    "timeOffsetSeconds" to null, "sortOrder" to index, "createTime" to iso(createTime),
)

private fun historyPage(items: List<Any?>, all: Int, page: Int, size: Int): Map<String, Any?> {
    val totalPages = if (all == 0) 0 else (all + size - 1) / size
    return linkedMapOf(
        "content" to items, "totalElements" to all, "totalPages" to totalPages, "pageNumber" to page,
        "pageSize" to size, "first" to (page == 1), "last" to (page >= totalPages), "empty" to items.isEmpty(),
    )
}

private fun Call.historySessions(sourceType: String?, chatType: String?): List<ChatSession> =
    state.chat().of(user.id)
        .filter { sourceType == null || it.sourceType == sourceType }
        .filter { it.messages.isNotEmpty() }
        .filter { chatType == null || it.chatType == chatType }
        .sortedByDescending { it.lastMessageAt }

internal fun aiHistoryRoutes(routes: Routes) {
    // AiConversationHistoryListReq {pageNum, pageSize, sourceType?, chatType?} -> AiConversationHistoryPageResp
    routes.post("/v2/ai/history/conversations/list") { call ->
        val all = call.historySessions(call.body.str("sourceType")?.takeIf { it.isNotBlank() }, call.body.str("chatType")?.takeIf { it.isNotBlank() })
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 20).coerceIn(1, 100)
        Json.ok(historyPage(all.drop((page - 1) * size).take(size).map { it.toHistoryJson() }, all.size, page, size))
    }

    // AiConversationHistorySearchReq {keyword, ...} -> AiConversationHistorySearchPageResp: one hit
    // per matching message, with a snippet of snippetRadius characters around the first match.
    routes.post("/v2/ai/history/conversations/search") { call ->
        val keyword = call.body.need("keyword").trim()
        val caseSensitive = call.body.bool("caseSensitive") ?: false
        val radius = (call.body.int("snippetRadius") ?: 60).coerceIn(0, 500)
        val recordId = call.body.long("audioRecordId")
        val hits = call.historySessions(call.body.str("sourceType")?.takeIf { it.isNotBlank() }, call.body.str("chatType")?.takeIf { it.isNotBlank() })
            .filter { recordId == null || it.businessId == recordId }
            .flatMap { s ->
                s.messages.mapNotNull { m ->
                    val at = m.content.indexOf(keyword, ignoreCase = !caseSensitive)
                    if (at < 0) return@mapNotNull null
                    val from = (at - radius).coerceAtLeast(0)
                    val to = (at + keyword.length + radius).coerceAtMost(m.content.length)
                    linkedMapOf(
                        "sourceType" to s.sourceType, "conversationId" to s.id, "chatType" to s.chatType,
                        "audioRecordId" to s.businessId.takeIf { it > 0 }, "title" to s.title,
                        "messageId" to m.id, "role" to m.role, "snippet" to m.content.substring(from, to),
                        "snippetOffsetInMessage" to from,
                        "highlights" to listOf(mapOf("start" to at - from, "end" to at - from + keyword.length)),
                        "lastMessageAt" to s.lastMessageAt,
                    )
                }
            }
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 20).coerceIn(1, 100)
        Json.ok(historyPage(hits.drop((page - 1) * size).take(size), hits.size, page, size))
    }

    // AiConversationHistoryDetailReq {sourceType, conversationId, pageNum, pageSize, anchorMessageId?}
    // -> AiConversationHistoryDetailResp; with an anchor, the page that holds it.
    routes.post("/v2/ai/history/conversations/detail") { call ->
        val s = call.ownSession(call.body.need("conversationId"))
            ?: return@post Json.fail(404, "conversation not found")
        val size = (call.body.int("pageSize") ?: 50).coerceIn(1, 200)
        val anchor = call.body.long("anchorMessageId")?.takeIf { it > 0 }
        var page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        if (anchor != null) {
            val idx = s.messages.indexOfFirst { it.id == anchor }
            if (idx < 0) return@post Json.fail(10101, "anchor message not found")
            page = idx / size + 1
        }
        val items = s.messages.withIndex().drop((page - 1) * size).take(size).map { (i, m) -> m.toHistoryMessageJson(i) }
        Json.ok(linkedMapOf(
            "conversation" to s.toHistoryJson(),
            "messagePage" to historyPage(items, s.messages.size, page, size),
            "resolvedAnchorMessageId" to anchor,
            "reason" to null,
        ))
    }

    // AiConversationHistoryDeleteReq {sourceType?, conversationId?, items?}
    routes.post("/v2/ai/history/conversations/delete") { call ->
        val ids = (call.body.opt("items")?.asJsonArray?.mapNotNull { it.asJsonObject.str("conversationId") } ?: emptyList()) +
            listOfNotNull(call.body.str("conversationId"))
        val chat = call.state.chat()
        ids.mapNotNull { call.ownSession(it) }.forEach { chat.sessions.remove(it.id) }
        Json.ok(null)
    }
}
