/*
 * Helpers for the assistant location update: a capture timestamp, the decision whether to resume
 * the assistant turn, an optional decline reason on a payload, and user-facing failure text.
 * Failure text comes from resolveLocationUpdateFailureMessage, which tries the server message,
 * then the HTTP error body's JSON message or msg, then a mapping of the local status, then a
 * generic network error. Because a Retrofit error body can be read only once, bodies are cached
 * per exception instance in a weak, synchronized map shared by apiErrorMessageFromHttpBody and
 * readAndCacheErrorBody.
 */
package com.example.dymestyandroid.assistant.location

import android.content.Context
import com.example.dymestyandroid.R
import com.google.gson.JsonParser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.WeakHashMap
import retrofit2.HttpException

const val CLIENT_LOCATION_VERSION = 1

const val COORDINATE_SYSTEM_WGS84 = "WGS84"

private val rfc3339Formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

/**
 * The instant is shown in the device's default time zone, so the offset suffix follows that zone;
 * with no argument the current time is used.
 */
fun formatLocationCapturedAt(epochMillis: Long = System.currentTimeMillis()): String =
    Instant.ofEpochMilli(epochMillis)
        .atZone(ZoneId.systemDefault())
        .format(rfc3339Formatter)

/** 附带拒绝原因 DECLINED。 */
fun DeviceLocationPayload.withExplicitDecline(): Pair<DeviceLocationPayload, String> =
    this to "DECLINED"

/**
 * 根据 [reason] 与 [turnStatus] 判断定位更新后是否恢复助手轮次。
 *
 * turnStatus 为 WAITING_LOCATION / LOCATION_PENDING 时不恢复；reason=LOCATION_PENDING 时不恢复；
 * 否则 turnStatus=PROCESSING 时一律恢复。
 *
 * @param reason 定位更新响应的 reason（子态）。
 * @param turnStatus 定位更新响应的 status（父状态）。
 */
fun shouldResumeAfterLocationUpdate(
    reason: String?,
    turnStatus: String?,
): Boolean {
    // A null or blank turnStatus becomes an empty string, so it passes both waiting checks and the
    // PROCESSING check.
    val status = turnStatus?.trim()?.uppercase().orEmpty()
    if (status == "WAITING_LOCATION") return false
    if (status == "LOCATION_PENDING") return false
    // A null reason always resumes, once the two waiting statuses are ruled out.
    val normalized = reason?.trim()?.uppercase() ?: return true
    if (normalized == "LOCATION_PENDING") return false
    // 无论定位失败/拒绝/无授权：只要已是 PROCESSING，就应 resume 继续聊天链
    if (status == "PROCESSING") return true
    // Reached only when status is not PROCESSING. For example, reason " user_declined " with an
    // empty status gives true, while reason "FOO" gives false here but would give true with status
    // "processing".
    return when (normalized) {
        "LOCATION_UNAVAILABLE",
        "LOCATION_TIMEOUT",
        "PERMISSION_DENIED",
        "PERMISSION_RESTRICTED",
        "SERVICES_DISABLED",
        "USER_DECLINED",
        -> true
        "OK",
        "",
        -> true
        else -> false
    }
}

/**
 * [forceDecline]=true 时附带拒绝原因 DECLINED，否则拒绝原因为 null。
 */
fun DeviceLocationPayload.withOptionalDecline(forceDecline: Boolean = false): Pair<DeviceLocationPayload, String?> {
    if (forceDecline) {
        return withExplicitDecline()
    }
    return this to null
}

/** 本地定位状态 → 用户可读文案（无服务端 message 时兜底）。 */
fun Context.messageForLocationStatus(status: String?): String? =
    when (status?.trim()?.uppercase()) {
        "PERMISSION_DENIED", "DENIED" -> getString(R.string.assistant_location_permission_denied)
        "PERMISSION_RESTRICTED", "RESTRICTED" ->
            getString(R.string.assistant_location_permission_restricted)
        "LOCATION_TIMEOUT", "TIMEOUT" -> getString(R.string.assistant_location_timeout)
        "LOCATION_UNAVAILABLE", "UNAVAILABLE" ->
            getString(R.string.assistant_location_unavailable)
        "SERVICES_DISABLED" -> getString(R.string.assistant_location_services_disabled)
        else -> null
    }

/** 从 JSON 错误体解析后端 `message` / `msg`。 */
fun parseApiErrorMessageFromJsonBody(raw: String?): String? {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return null
    return runCatching {
        // Non-object JSON, or a field that is not a primitive, throws inside runCatching and
        // yields null. "message" is preferred, and a blank "message" falls through to "msg".
        val obj = JsonParser.parseString(text).asJsonObject
        listOf("message", "msg").firstNotNullOfOrNull { key ->
            obj.get(key)?.takeIf { !it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        }
    }.getOrNull()
}

/**
 * 从 HTTP 错误体解析后端 message。errorBody 只能读一次，故读取后按异常实例缓存。
 * 非 [HttpException] 返回 null。
 */
fun Throwable.apiErrorMessageFromHttpBody(): String? {
    val http = this as? HttpException ?: return null
    http.httpErrorBodyCached()?.let { body ->
        // 已缓存：先从 JSON 解析 message，失败时退回 HTTP message
        return parseApiErrorMessageFromJsonBody(body) ?: http.message()?.takeIf { it.isNotBlank() }
    }
    // Reading the body consumes it. An empty or failed read is not cached, so a later call will
    // try to read again and falls back to the HTTP status message.
    val body = runCatching { http.response()?.errorBody()?.use { it.string() } }
        .getOrNull()
        ?.trim()
        .orEmpty()
    if (body.isEmpty()) return http.message()?.takeIf { it.isNotBlank() }
    // The body is cached before parsing, so later calls on the same exception take the cached
    // branch above.
    http.cacheHttpErrorBody(body)
    return parseApiErrorMessageFromJsonBody(body) ?: http.message()?.takeIf { it.isNotBlank() }
}

/**
 * Weakly keyed by the exception instance, so only the same instance finds its cached body.
 */
private val httpErrorBodyCache: MutableMap<HttpException, String> =
    Collections.synchronizedMap(WeakHashMap())

fun HttpException.cacheHttpErrorBody(raw: String) {
    httpErrorBodyCache[this] = raw
}

fun HttpException.httpErrorBodyCached(): String? =
    httpErrorBodyCache[this]

/** 读取错误体并缓存，供同一次异常处理中重复取 message。 */
fun HttpException.readAndCacheErrorBody(): String {
    httpErrorBodyCached()?.let { return it }
    // Unlike apiErrorMessageFromHttpBody, this returns an empty string rather than null when no
    // body could be read.
    val body = runCatching { response()?.errorBody()?.use { it.string() } }
        .getOrNull()
        ?.trim()
        .orEmpty()
    if (body.isNotEmpty()) cacheHttpErrorBody(body)
    return body
}

/**
 * 定位更新失败时的用户可读文案。
 * 优先级：服务端 message → HTTP 错误体 message → localStatus 映射 → R.string.error_network_error。
 */
fun Context.resolveLocationUpdateFailureMessage(
    localStatus: String,
    serverMessage: String?,
    error: Throwable?,
): String =
    serverMessage?.takeIf { it.isNotBlank() }
        ?: error?.apiErrorMessageFromHttpBody()
        ?: messageForLocationStatus(localStatus)
        ?: getString(R.string.error_network_error)
