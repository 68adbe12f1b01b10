/*
 * Stands in for the app backend's message centre: the signed-in user's messages, paged newest
 * first (/api/messages), unread count and flag, mark one or all read, delete. Messages are put in
 * by the server itself ([MessageState.post], e.g. from a test), as the real server does when it
 * notifies a user. The app sends uid=0 and relies on its token; another user's uid is refused.
 */
package com.rennorio.stubs.backend

class StubMessage(
    val id: Long,
    val uid: Long,
    val title: String,
    val body: String,
    val type: String?,
    val extraJson: String?,
    val createdAt: String = Json.now(),
) {
    var readAt: String? = null
    val isRead: Boolean get() = readAt != null

    /** The shape of com.example.dymestyandroid.api.UserMessageDTO. */
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "uid" to uid, "title" to title, "body" to body, "type" to type,
        "extraJson" to extraJson, "createdAt" to createdAt, "readAt" to readAt, "isRead" to isRead,
    )
}

class MessageState(private val state: BackendState) {
    val messages = mutableListOf<StubMessage>()

    /** Puts a message into [uid]'s message centre and returns it. */
    fun post(uid: Long, title: String, body: String, type: String? = null, extraJson: String? = null): StubMessage =
        synchronized(state) {
            StubMessage(state.nextId(), uid, title, body, type, extraJson).also { messages += it }
        }

    fun of(uid: Long): List<StubMessage> = messages.filter { it.uid == uid }.sortedByDescending { it.id }
}

fun BackendState.messages(): MessageState = area("messages") { MessageState(this) }

private fun Call.ownUid(): Long? {
    val uid = query("uid")?.toLongOrNull() ?: 0L
    return if (uid > 0L && uid != user.id) null else user.id
}

internal fun messageRoutes(routes: Routes) {
    // ?uid&page(1-based)&size -> PagePayload<UserMessageDTO>
    routes.get("/api/messages") { call ->
        val uid = call.ownUid() ?: return@get Json.fail(403, "Not your account")
        val all = call.state.messages().of(uid)
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.query("size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val content = all.drop((page - 1) * size).take(size)
        val totalPages = if (all.isEmpty()) 0 else (all.size + size - 1) / size
        Json.ok(linkedMapOf(
            "content" to content.map { it.toJson() },
            "totalElements" to all.size,
            "totalPages" to totalPages,
            "size" to size,
            "number" to page,
            "first" to (page == 1),
            "last" to (page >= totalPages),
            "empty" to content.isEmpty(),
        ))
    }

    routes.get("/api/messages/unread-count") { call ->
        val uid = call.ownUid() ?: return@get Json.fail(403, "Not your account")
        Json.ok(call.state.messages().of(uid).count { !it.isRead }.toLong())
    }

    routes.get("/api/messages/has-unread") { call ->
        Json.ok(call.state.messages().of(call.user.id).any { !it.isRead })
    }

    routes.post("/api/messages/{id}/read") { call ->
        val uid = call.ownUid() ?: return@post Json.fail(403, "Not your account")
        val id = call.pathParam("id").toLongOrNull() ?: throw BadRequest("bad id")
        val msg = call.state.messages().of(uid).firstOrNull { it.id == id } ?: return@post Json.fail(404, "Message not found")
        if (msg.readAt == null) msg.readAt = Json.now()
        Json.ok(true)
    }

    routes.post("/api/messages/read-all") { call ->
        val uid = call.ownUid() ?: return@post Json.fail(403, "Not your account")
        val now = Json.now()
        call.state.messages().of(uid).filter { !it.isRead }.forEach { it.readAt = now }
        Json.ok(null)
    }

    // DeleteUserMessageReq {id?, ids?}: only the caller's messages are removed.
    routes.post("/api/messages/delete") { call ->
        val uid = call.user.id
        val ids = (call.body.opt("ids")?.asJsonArray?.map { it.asLong }.orEmpty() + listOfNotNull(call.body.long("id"))).toSet()
        if (ids.isEmpty()) throw BadRequest("missing ids")
        call.state.messages().messages.removeIf { it.uid == uid && it.id in ids }
        Json.ok(null)
    }
}
