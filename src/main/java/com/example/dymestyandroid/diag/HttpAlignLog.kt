/*
 * Writes HTTP traffic to AlignDiag's HTTP channel, starting every line with an id prefix that uses
 * the client request id until a server request id is known. Before a request is sent,
 * prepareRequestForLog reads a textual body into memory and rebuilds the request from those bytes.
 * Multipart, binary and large non-text bodies are only described by type and length. For
 * responses, resolveAuthoritativeRequestId picks the id from the JSON body, then the response
 * headers, then the client id. shouldSkipResponseBodyPeek and skipReason decide when a response
 * body must not be peeked, and chunked redacts bodies and splits them before logging.
 */
package com.example.dymestyandroid.diag

import com.example.dymestyandroid.logging.AlignDiag
import com.example.dymestyandroid.logging.ClientDailyLog
import com.example.dymestyandroid.logging.SensitiveLog
import java.io.IOException
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

/**
 * HTTP 收发日志。
 *
 * 规则：
 * - 未拿到 `requestId` 时先用 `clientRequestId`；拿到后以 requestId 为主键开头；
 * - 每次收发自成一条有序链（可 grep `HTTP` 或搜 `clientRequestId=` / `requestId=`）；
 * - body 经 [SensitiveLog.redactJsonBodyForLog] 脱敏；超过 [CHUNK_CHARS] 字符时分段；
 * - multipart / 二进制请求体不读入内存，只记类型与长度；
 * - 与其它日志混合时用 grep 过滤 `HTTP`。
 */
object HttpAlignLog {
    const val TAG = "HTTP"

    /** UUID 去掉连字符后取前 16 字符。 */
    fun newClientRequestId(): String =
        UUID.randomUUID().toString().replace("-", "").take(16)

    /** 请求日志主键：`clientRequestId=xxx requestId=-`。`requestId=-` 表示尚未拿到 requestId。 */
    fun reqPrefix(clientRequestId: String): String =
        "clientRequestId=$clientRequestId requestId=-"

    /** 响应主键：`requestId=<authoritative> clientRequestId=<client>`。 */
    fun respPrefix(authoritativeRequestId: String, clientRequestId: String): String =
        "requestId=$authoritativeRequestId clientRequestId=$clientRequestId"

    /** 有 authoritativeRequestId 时用响应主键，否则用请求主键。 */
    fun idPrefix(
        clientRequestId: String,
        authoritativeRequestId: String? = null,
    ): String =
        if (authoritativeRequestId != null) respPrefix(authoritativeRequestId, clientRequestId)
        else reqPrefix(clientRequestId)

    /** 写一条 HTTP 主键行。 */
    fun i(
        clientRequestId: String,
        msg: String,
        authoritativeRequestId: String? = null,
    ) {
        // Every line from chunked also passes through here, so the prefix switches from
        // requestId=- to the server id as soon as a caller passes authoritativeRequestId.
        AlignDiag.http("${idPrefix(clientRequestId, authoritativeRequestId)} $msg")
    }

    /** 脱敏后写正文；超过 [CHUNK_CHARS] 字符时分段，每段带序号与总长度。 */
    fun chunked(
        clientRequestId: String,
        headline: String,
        body: String?,
        authoritativeRequestId: String? = null,
    ) {
        // Redaction runs before the length check, so the part count and len= describe the redacted
        // text, not the raw body.
        val redacted = SensitiveLog.redactJsonBodyForLog(body)
        // A null body and a redaction result that is empty both produce a single headline=<empty>
        // line.
        if (redacted.isNullOrEmpty()) {
            i(clientRequestId, "$headline=<empty>", authoritativeRequestId)
            return
        }
        // A redacted body of exactly 3500 characters stays on one line; at 3501 it is split into
        // two parts.
        if (redacted.length <= CHUNK_CHARS) {
            i(clientRequestId, "$headline=$redacted", authoritativeRequestId)
            return
        }
        // Example: 8000 redacted characters give parts of 3500, 3500 and 1000, logged as [1/3
        // len=8000], [2/3 len=8000] and [3/3 len=8000]; len is always the whole length, not the
        // length of the part.
        val parts = redacted.chunked(CHUNK_CHARS)
        parts.forEachIndexed { index, part ->
            i(
                clientRequestId,
                "$headline [${index + 1}/${parts.size} len=${redacted.length}] $part",
                authoritativeRequestId,
            )
        }
    }

    /**
     * Goes to ClientDailyLog's API log rather than the AlignDiag HTTP channel, and adds no id
     * prefix.
     */
    fun appendSummaryLine(message: String) {
        ClientDailyLog.appendApiLine(message)
    }

    /**
     * Maximum number of redacted characters per logged line in chunked.
     */
    const val CHUNK_CHARS = 3500
    /**
     * 256 * 1024 = 262144 bytes; prepareRequestForLog uses it as the size above which a
     * non-textual request body with a known length is not read.
     */
    const val RESP_PEEK_MAX_BYTES = 256 * 1024L

    /** 携带 clientRequestId 的请求头名。 */
    const val HEADER_CLIENT_REQUEST_ID = "X-Client-Request-Id"

    /**
     * bodyKind is one of none, multipart, binary, text or read_fail; bodyText is set only for text
     * and error only for read_fail. request is the one to send, because it is rebuilt for text
     * bodies.
     */
    data class PreparedRequest(
        val request: Request,
        val bodyKind: String,
        val bodyText: String? = null,
        val contentLength: Long = -1,
        val contentType: String? = null,
        val error: String? = null,
    )

    /**
     * 读取请求体并以原字节写回 [Request]（实际发送的字节与原请求相同）。
     *
     * - multipart → 不读内存，只返回 `multipart`；其他二进制 → `binary`；
     * - 非文本且超过 [RESP_PEEK_MAX_BYTES] → `binary`；
     * - 文本 → 回填原字节，并返回解码后的 [PreparedRequest.bodyText] 供日志用；
     * - 读取失败 → `read_fail`。
     */
    @Throws(IOException::class)
    fun prepareRequestForLog(request: Request): PreparedRequest {
        /**
         * A request without a body, such as a GET, is returned untouched with the default
         * contentLength of -1.
         */
        val body = request.body ?: return PreparedRequest(request, bodyKind = "none")
        val mediaType = body.contentType()

        /**
         * Checked first so files and multipart parts are never copied into a buffer; a null media
         * type is not matched here and falls through.
         */
        if (isBinaryOrMultipart(mediaType)) {
            val kind = if (mediaType?.type.equals("multipart", ignoreCase = true)) "multipart" else "binary"
            return PreparedRequest(
                request,
                bodyKind = kind,
                contentType = mediaType?.toString(),
                contentLength = body.contentLength(),
            )
        }

        /**
         * Only a known length above 262144 is skipped. An unknown length (-1), a smaller body, or
         * a textual type of any size is read in full below. A body with no media type counts as
         * non-textual.
         */
        if (!isTextualMediaType(mediaType) && body.contentLength() > 0 && body.contentLength() > RESP_PEEK_MAX_BYTES) {
            return PreparedRequest(
                request,
                bodyKind = "binary",
                contentType = mediaType?.toString(),
                contentLength = body.contentLength(),
            )
        }

        return try {
            // The body is read once and rebuilt from the bytes read, so the request that is sent
            // carries the original bytes and media type; only the logged text is decoded.
            val buffer = Buffer()
            // After this the bytes sit in the buffer, so the caller must send
            // PreparedRequest.request so the server receives these same bytes.
            body.writeTo(buffer)
            // Uses the Content-Type charset parameter; for example, text/plain; charset=ISO-8859-1
            // decodes as Latin-1. A missing parameter or media type means UTF-8. This only affects
            // the logged text.
            val charset = mediaType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
            val bytes = buffer.readByteArray()
            val text = String(bytes, charset)
            // Keeping the same media type preserves Content-Type; the new body's length is
            // bytes.size.
            val replacement = bytes.toRequestBody(mediaType)
            // newBuilder carries over the URL and headers, and passing the original method keeps
            // POST, PUT or PATCH with the new body.
            val rebuilt = request.newBuilder()
                .method(request.method, replacement)
                .build()
            PreparedRequest(
                request = rebuilt,
                bodyKind = "text",
                bodyText = text,
                contentLength = bytes.size.toLong(),
                contentType = mediaType?.toString(),
            )
        } catch (e: Exception) {
            // Any failure while reading falls back to the unmodified request; e.message may be
            // null.
            PreparedRequest(
                request = request,
                bodyKind = "read_fail",
                contentType = mediaType?.toString(),
                contentLength = body.contentLength(),
                error = e.message,
            )
        }
    }

    /** 从响应头读取服务端 requestId。 */
    fun serverRequestIdFromHeaders(response: Response): String? =
        response.header("X-Request-ID")?.takeIf { it.isNotBlank() }
            ?: response.header("X-Request-Id")?.takeIf { it.isNotBlank() }
            ?: response.header("x-request-id")?.takeIf { it.isNotBlank() }

    /**
     * Returns exactly what serverRequestIdFromHeaders returns.
     */
    fun serverRequestIdOf(response: Response): String? =
        serverRequestIdFromHeaders(response)

    /**
     * Group 1 is the quoted value after the first "requestId": anywhere in the text, nested or
     * top-level, even in truncated or invalid JSON.
     */
    private val JSON_REQUEST_ID_REGEX = Regex("\"requestId\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * 从 JSON `requestId` 字段读取，解析失败时用正则兜底。
     */
    fun extractRequestIdFromBody(body: String?): String? {
        // Null or blank input gives null, so resolveAuthoritativeRequestId moves on to the
        // headers.
        if (body.isNullOrBlank()) return null
        val trimmed = body.trimStart()
        // Only a top-level object is parsed. optString turns a numeric value into text, for
        // example 42 becomes "42", and a missing key gives "", which is treated as absent.
        if (trimmed.startsWith("{")) {
            runCatching { JSONObject(trimmed).optString("requestId", "") }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Runs on the untrimmed body when parsing fails, the top-level key is missing or blank, or
        // the body is not an object; for example, a truncated {"data":{"requestId":"abc" yields
        // abc.
        return JSON_REQUEST_ID_REGEX.find(body)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    /**
     * 顺序：**1) JSON body → 2) `X-Request-Id` 响应头 → 3) clientRequestId**。
     */
    fun resolveAuthoritativeRequestId(
        response: Response,
        peekedBody: String?,
        clientRequestId: String,
    ): String =
        extractRequestIdFromBody(peekedBody)
            ?: serverRequestIdFromHeaders(response)
            ?: clientRequestId

    /**
     * SSE / 流式 / 二进制等响应：不整段 [okio.BufferedSource.peek] 响应体。
     */
    fun shouldSkipResponseBodyPeek(path: String, contentType: String?): Boolean {
        // Path rules come first, so these endpoints are skipped whatever content type they
        // declare.
        if (path.contains("/api/recording/summary/stream")) return true
        if (path.contains("/api/v2/translation/history/summary/stream")) return true
        if (path.contains("/v2/ai/chat/stream")) return true
        if (path.contains("/v2/ai/chat/location/resume")) return true
        if (path.contains("/api/text-to-speech/auto/synthesize-stream")) return true
        // A null content type becomes "", so only the path rules can apply; JSON and text types
        // return false.
        val ct = contentType?.lowercase().orEmpty()
        if (ct.startsWith("audio/") || ct.startsWith("video/") || ct.startsWith("image/")) return true
        if (ct.contains("octet-stream") || ct.contains("application/zip") || ct.contains("application/gzip")) return true
        if (ct.contains("vnd.android.package-archive")) return true
        return false
    }

    /**
     * Uses broader path substrings than shouldSkipResponseBodyPeek, so any path containing
     * /summary/stream maps to sse_stream. A skip caused only by content type lands in the else
     * branch, which includes the type.
     */
    fun skipReason(path: String, contentType: String?): String = when {
        path.contains("/summary/stream") || path.contains("/chat/stream") ||
            path.contains("/location/resume") ->
            "sse_stream"
        path.contains("synthesize-stream") -> "pcm_stream"
        else -> "binary_or_large contentType=${contentType ?: "-"}"
    }

    /**
     * Matching ignores case and media type parameters; for example, text/html,
     * application/problem+json and application/xml return true, while null returns false.
     */
    fun isTextualMediaType(mediaType: MediaType?): Boolean {
        if (mediaType == null) return false
        val type = mediaType.type.lowercase(Locale.ROOT)
        val subtype = mediaType.subtype.lowercase(Locale.ROOT)
        if (type == "text") return true
        if (type == "application") {
            return subtype.contains("json") ||
                subtype.contains("xml") ||
                subtype.contains("javascript") ||
                subtype.contains("x-www-form-urlencoded") ||
                subtype == "graphql"
        }
        return false
    }

    /**
     * The whole multipart, audio, image and video types match, as do the listed application
     * subtypes; for example, application/x-protobuf returns true and application/json returns
     * false. Null returns false, so an untyped body goes on to the size check.
     */
    fun isBinaryOrMultipart(mediaType: MediaType?): Boolean {
        if (mediaType == null) return false
        val type = mediaType.type.lowercase(Locale.ROOT)
        val subtype = mediaType.subtype.lowercase(Locale.ROOT)
        if (type == "multipart") return true
        if (type == "audio" || type == "image" || type == "video") return true
        if (type == "application") {
            return subtype.contains("octet-stream") ||
                subtype.contains("zip") ||
                subtype.contains("gzip") ||
                subtype.contains("pdf") ||
                subtype.contains("vnd.android.package-archive") ||
                subtype.contains("protobuf")
        }
        return false
    }
}
