/*
 * Stands in for the app backend's request/response plumbing: [Call] reads a request (JSON body,
 * query, form fields, path parameters, the caller's session) and [Json] writes the answers in the
 * envelopes the app's Retrofit interface expects (ApiResponse {code, message, data, requestId,
 * serverTime}; raw JSON; bare status; text/event-stream).
 */
package com.rennorio.stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Thrown by a handler for a request it cannot read; answered with code 400. */
class BadRequest(message: String) : RuntimeException(message)

class Call(
    val request: RecordedRequest,
    val state: BackendState,
    private val params: Map<String, String>,
) {
    /** Set by the dispatcher for routes registered with auth = true. */
    var session: Session? = null
        internal set

    /** The signed-in user (only on auth routes). */
    val user: StubUser
        get() = state.users[session?.uid ?: throw BadRequest("not signed in")] ?: throw BadRequest("no such user")

    /** The token the app sends as `Cookie: token=...` (TokenInterceptor), or null. */
    val token: String? by lazy {
        request.headers.values("Cookie").flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("token=") }
            ?.substringAfter("token=")
            ?.takeIf { it.isNotEmpty() }
    }

    val bodyText: String by lazy { request.body.clone().readUtf8() }

    /** The JSON body as an object ({} when empty). */
    val body: JsonObject by lazy {
        if (bodyText.isBlank()) JsonObject() else JsonParser.parseString(bodyText).let {
            if (it.isJsonObject) it.asJsonObject else throw BadRequest("body is not a JSON object")
        }
    }

    inline fun <reified T> bodyAs(): T = Json.gson.fromJson(bodyText, T::class.java)

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    fun pathParam(name: String): String = params[name] ?: throw BadRequest("missing path parameter $name")

    fun header(name: String): String? = request.getHeader(name)

    /** A field of an application/x-www-form-urlencoded body. */
    fun form(name: String): String? = bodyText.split('&').map { it.split('=', limit = 2) }
        .firstOrNull { URLDecoder.decode(it[0], "UTF-8") == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
}

// Readers for JSON request bodies; a missing or null key gives null.
fun JsonObject.opt(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
fun JsonObject.str(key: String): String? = opt(key)?.asString
fun JsonObject.long(key: String): Long? = opt(key)?.asLong
fun JsonObject.int(key: String): Int? = opt(key)?.asInt
fun JsonObject.bool(key: String): Boolean? = opt(key)?.asBoolean
fun JsonObject.ints(key: String): List<Int>? = opt(key)?.asJsonArray?.map { it.asInt }
fun JsonObject.need(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw BadRequest("missing $key")

object Json {
    val gson: Gson = GsonBuilder().serializeNulls().create()

    /** The current time as the server writes it (ISO-8601 with offset, seconds). */
    fun now(): String = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** ApiResponse envelope with code 200. */
    fun ok(data: Any? = null, message: String = "success"): MockResponse = envelope(200, message, data)

    /** ApiResponse envelope with an error code (HTTP status stays 200, as the app reads the code). */
    fun fail(code: Int, message: String, data: Any? = null): MockResponse = envelope(code, message, data)

    fun envelope(code: Int, message: String, data: Any?): MockResponse {
        val obj = linkedMapOf<String, Any?>(
            "code" to code,
            "message" to message,
            "data" to data,
            "requestId" to UUID.randomUUID().toString(),
            "serverTime" to System.currentTimeMillis(),
        )
        return raw(obj)
    }

    /** Any JSON value without an envelope. */
    fun raw(value: Any?, status: Int = 200): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(value))

    /** A bare status with an empty body (for Response<Void> calls). */
    fun status(code: Int = 200): MockResponse = MockResponse().setResponseCode(code)

    /** text/event-stream: one `data:` block per event (with an optional `event:` name). */
    fun sse(events: List<Pair<String?, String>>): MockResponse = MockResponse()
        .setHeader("Content-Type", "text/event-stream; charset=utf-8")
        .setBody(buildString {
            for ((name, data) in events) {
                if (name != null) append("event: ").append(name).append('\n')
                data.lines().forEach { append("data: ").append(it).append('\n') }
                append('\n')
            }
        })
}
