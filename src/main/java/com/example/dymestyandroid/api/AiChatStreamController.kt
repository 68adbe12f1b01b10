/*
 * Reads a server-sent event stream of chat replies line by line and turns each `data:` payload
 * into AiChatStreamEvent values passed to a suspend callback. Each of the three start methods
 * cancels any running stream. It then launches a coroutine on the IO dispatcher that opens the
 * response through Service and feeds its body to consumeSseLines, which splits lines for
 * dispatchSseLine and then parsePayload. parsePayload routes JSON chunks by their lower-cased type
 * field to the companion parsers. Otherwise it collects text deltas, meta, suggestions and end
 * markers from the chunk and its nested data object. An error chunk throws, which ends the stream
 * and reaches onError; the job field is the only state kept between calls.
 */
package com.example.dymestyandroid.api

import com.example.dymestyandroid.ai.realtime.VoiceUiEventParser
import com.example.dymestyandroid.assistant.location.LocationRequiredPayload
import com.example.dymestyandroid.assistant.location.LocationResumeReq
import com.example.dymestyandroid.assistant.location.LocationSnapshotPayload
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Streams AI chat replies over SSE and turns each `data:` line into [AiChatStreamEvent]s.
 */
class AiChatStreamController {

    /**
     * Holds the coroutine of the current stream. Each start method replaces it, and cancel clears
     * it, so this controller runs at most one stream launched through it at a time.
     */
    internal var job: Job? = null

    fun cancel() {
        // Cancellation is cooperative: the old coroutine stops at its next ensureActive check, and
        // its finally block, with its onFinally, can still run after a new stream has started.
        job?.cancel()
        job = null
    }

    val isStreaming: Boolean
        get() {
            // False after cancel, because job is null, and false once the coroutine has finished,
            // even though job still points at it.
            return job?.isActive == true
        }

    fun start(
        scope: CoroutineScope,
        service: Service,
        body: StreamChatReq,
        onEvent: suspend (AiChatStreamEvent) -> Unit,
        onError: (Throwable) -> Unit,
        onFinally: () -> Unit,
    ) {
        // Stops any earlier stream first, so two streams never push events into the same UI at
        // once.
        cancel()
        // onEvent, onError and onFinally all run on an IO dispatcher thread, not on the caller's
        // thread, so callers must switch threads before touching the UI.
        job = scope.launch(Dispatchers.IO) {
            try {
                consumeSseLines(service.streamChat(body), onEvent)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling a stream is not reported through onError; only real
                // failures such as network errors or an SSE error chunk reach it.
                throw e
            } catch (e: Throwable) {
                onError(e)
            } finally {
                // Runs on success, failure and cancellation alike, so it is the one place to reset
                // streaming state.
                onFinally()
            }
        }
    }

    /**
     * Starts a regenerate SSE stream.
     */
    fun startRegenerate(
        scope: CoroutineScope,
        service: Service,
        body: RestartStreamChatReq,
        onEvent: suspend (AiChatStreamEvent) -> Unit,
        onError: (Throwable) -> Unit,
        onFinally: () -> Unit,
    ) {
        cancel()
        job = scope.launch(Dispatchers.IO) {
            try {
                // Same lifecycle and error handling as start; only the request that opens the
                // stream differs.
                consumeSseLines(service.restartStreamChat(body), onEvent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                onError(e)
            } finally {
                onFinally()
            }
        }
    }

    /**
     * Starts a stream that resumes a turn with [LocationResumeReq].
     */
    fun startLocationResume(
        scope: CoroutineScope,
        service: Service,
        body: LocationResumeReq,
        onEvent: suspend (AiChatStreamEvent) -> Unit,
        onError: (Throwable) -> Unit,
        onFinally: () -> Unit,
    ) {
        cancel()
        job = scope.launch(Dispatchers.IO) {
            try {
                // Same lifecycle as start, with the stream opened by resumeChatLocation using the
                // given LocationResumeReq.
                consumeSseLines(service.resumeChatLocation(body), onEvent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                onError(e)
            } finally {
                onFinally()
            }
        }
    }

    /**
     * Reads one character at a time rather than with readLine, so each line is dispatched as soon
     * as its LF arrives. The `use` block closes the reader and the response stream on every exit
     * path, including cancellation and exceptions from onEvent.
     */
    internal suspend fun consumeSseLines(
        body: ResponseBody,
        onEvent: suspend (AiChatStreamEvent) -> Unit,
    ) {
        // Process each line as soon as LF is received.
        BufferedReader(InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)).use { reader ->
            val lineBuffer = StringBuilder()
            while (true) {
                // Checked before every read, so a cancelled job stops between characters instead
                // of reading the rest of the body.
                currentCoroutineContext().ensureActive()
                val ch = reader.read()
                if (ch == -1) break
                val c = ch.toChar()
                when (c) {
                    '\n' -> {
                        val line = lineBuffer.toString()
                        dispatchSseLine(line, onEvent)
                        lineBuffer.clear()
                    }
                    '\r' -> { /* skip */ }
                    else -> lineBuffer.append(c)
                }
            }
            // A last line with no trailing LF is still dispatched when the stream ends, so a final
            // `data:` chunk is not lost.
            if (lineBuffer.isNotEmpty()) {
                dispatchSseLine(lineBuffer.toString(), onEvent)
            }
        }
    }

    /**
     * Only `data:` lines matter; `event:`, `id:` and comment lines that start with a colon are
     * ignored, and the prefix check runs after trimming, so leading spaces are allowed.
     */
    private suspend fun dispatchSseLine(
        rawLine: String,
        onEvent: suspend (AiChatStreamEvent) -> Unit,
    ) {
        val line = rawLine.trim()
        if (line.isEmpty()) return
        if (!line.startsWith("data:")) return
        val payload = line.removePrefix("data:").trim()
        Timber.tag(LOG_TAG).i("stream response body=$payload")
        // Both the bare and the quoted form of the end marker end the stream here, without JSON
        // parsing.
        if (payload == "[DONE]" || payload == "\"[DONE]\"") {
            onEvent(AiChatStreamEvent.StreamDone)
            return
        }
        // A single payload can yield several events, and they are emitted in list order. For
        // example, a text chunk with done true gives TextDelta followed by StreamDone.
        parsePayload(payload).forEach { event -> onEvent(event) }
    }

    /**
     * Returns an empty list for malformed JSON, for arrays, and for primitives other than the end
     * marker. Handlers that return early skip the trailing meta, suggestions, done and
     * finishReason checks. Only "text" and unknown or missing types fall through to those checks.
     */
    private fun parsePayload(payload: String): List<AiChatStreamEvent> {
        val out = mutableListOf<AiChatStreamEvent>()
        val root = runCatching { JsonParser.parseString(payload) }.getOrNull() ?: run {
            Timber.tag(LOG_TAG).w("SSE data parse failed payload=$payload")
            return out
        }
        if (root.isJsonPrimitive) {
            // Catches the end marker with extra spaces inside the quotes, which the exact string
            // match in dispatchSseLine misses.
            if (root.asString.trim() == "[DONE]") {
                out.add(AiChatStreamEvent.StreamDone)
            }
            return out
        }
        if (!root.isJsonObject) {
            return out
        }
        val obj = root.asJsonObject
        // Matching is case-insensitive: "TEXT" and "text" take the same branch.
        when (obj.get("type")?.asString?.lowercase()) {
            "error" -> {
                val code = obj.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
                val message = strOrNull(obj, "message", "error", "msg").orEmpty()
                // error() throws IllegalStateException, which ends consumeSseLines and reaches
                // onError in the start methods. For example, {"type":"error","code":500} gives the
                // message "SSE error code=500 message=error".
                error("SSE error code=${code ?: -1} message=${message.ifBlank { "error" }}")
            }
            "text" -> {
                // Looks for the text on the chunk first, then inside its data object.
                val text = extractTextDelta(obj) ?: jsonObjectOrNull(obj, "data")?.let { extractTextDelta(it) }
                if (text != null) {
                    Timber.tag(LOG_TAG).d("TextDelta text=${formatStreamTextForLog(text)}")
                    out.add(AiChatStreamEvent.TextDelta(text))
                }
            }
            // Reasoning chunks produce no events.
            "reasoning" -> return out
            "location_required" -> {
                parseLocationRequiredStatic(obj)?.let { out.add(it) }
                return out
            }
            "location_snapshot" -> {
                parseLocationSnapshotStatic(obj)?.let { out.add(it) }
                return out
            }
            "tool_result" -> {
                parseCreateScheduleToolResult(obj)?.let { out.add(it) }
                return out
            }
            "meta" -> {
                parseMetaEvent(obj)?.let { out.add(it) }
                return out
            }
            "client_action" -> {
                parseClientActionEvent(obj)?.let { out.add(it) }
                return out
            }
            "completed", "finish", "message_end", "complete", "done" -> {
                Timber.tag(LOG_TAG).d("StreamDone type=${obj.get("type")?.asString} payload=$payload")
                out.add(AiChatStreamEvent.StreamDone)
                return out
            }
            else -> {
                // With no type field, a chunk counts as text if it has text, content, delta or
                // choices keys. With any type other than "text", this branch adds nothing.
                if (shouldAppendTextDelta(obj)) {
                    val text = extractTextDelta(obj)
                    if (text != null) {
                        Timber.tag(LOG_TAG).d("TextDelta text=${formatStreamTextForLog(text)}")
                        out.add(AiChatStreamEvent.TextDelta(text))
                    }
                }
            }
        }
        // Meta ids can ride along on any text or untyped chunk, not only on "meta" chunks.
        parseMetaEvent(obj)?.let { out.add(it) }
        jsonObjectOrNull(obj, "data")?.let { data ->
            if (obj["type"]?.asString?.lowercase() != "text" && shouldAppendTextDelta(data)) {
                val text = extractTextDelta(data)
                if (text != null) {
                    Timber.tag(LOG_TAG).d("TextDelta(data) text=${formatStreamTextForLog(text)}")
                    out.add(AiChatStreamEvent.TextDelta(text))
                }
            }
            parseMetaEvent(data)?.let { out.add(it) }
            parseSuggestionsEvent(data)?.let { out.add(it) }
        }
        parseSuggestionsEvent(obj)?.let { out.add(it) }
        // A done flag of true ends the stream even when the same chunk also carried text; that
        // text is emitted first.
        obj.get("done")?.takeIf { it.isJsonPrimitive && it.asBoolean == true }?.let {
            Timber.tag(LOG_TAG).d("StreamDone done=true payload=$payload")
            out.add(AiChatStreamEvent.StreamDone)
        }
        // Any non-blank finish reason, such as "stop", counts as the end of the stream.
        strOrNull(obj, "finishReason", "finish_reason", "stopReason", "stop_reason")?.let { r ->
            if (r.isNotBlank()) {
                Timber.tag(LOG_TAG).d("StreamDone finishReason=$r payload=$payload")
                out.add(AiChatStreamEvent.StreamDone)
            }
        }
        return out
    }

    private fun shouldAppendTextDelta(obj: JsonObject): Boolean {
        // With no type, key presence decides. When a type exists, only "text" qualifies.
        val type = obj.get("type")?.asString?.lowercase() ?: return obj.has("text") || obj.has("content") || obj.has("delta") || obj.has("choices")
        return type == "text"
    }

    private fun extractTextDelta(obj: JsonObject): String? {
        // Empty strings are skipped so that the next key or the choices array can still supply the
        // text. Whitespace-only deltas are kept, because spaces between tokens are real content.
        rawStrOrNull(obj, "text", "content", "delta")?.takeIf { it.isNotEmpty() }?.let { return it }

        val choices = obj.getAsJsonArray("choices")
        // Only the first choice is read. For {"choices":[{"delta":{"content":"Hi"}}]}, the delta
        // object yields "Hi". A choice without a delta object is read directly.
        if (choices != null && choices.size() > 0) {
            val choice = choices[0]
            if (choice.isJsonObject) {
                val choiceObj = choice.asJsonObject
                val delta = jsonObjectOrNull(choiceObj, "delta") ?: choiceObj
                rawStrOrNull(delta, "content", "text")?.takeIf { it.isNotEmpty() }?.let { return it }
            }
        }

        return null
    }

    /** Like [strOrNull] but keeps surrounding whitespace, for SSE deltas. */
    private fun rawStrOrNull(obj: JsonObject, vararg keys: String): String? {
        for (key in keys) {
            if (!obj.has(key)) continue
            val v = obj.get(key)
            if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                // Non-string values, such as numbers or objects under a text key, are passed over
                // in favour of the next key.
                return v.asString
            }
        }
        return null
    }

    private fun strOrNull(obj: JsonObject, vararg keys: String): String? = strOrNullStatic(obj, *keys)

    /** 流式文本日志：转义 \r、\n、\t，超过 maxChars 时截断并注明原始长度 */
    private fun formatStreamTextForLog(raw: String, maxChars: Int = 4000): String {
        val escaped = raw
            .replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\t", "\\t")
        // The totalLen suffix reports the unescaped length. For a 5000-character escaped string
        // with maxChars 4000, the first 4000 escaped characters are kept, then the suffix is
        // added.
        return if (escaped.length <= maxChars) escaped else escaped.take(maxChars) + "…(totalLen=${raw.length})"
    }

    companion object {
        private const val LOG_TAG = "AiChatStream"

        /**
         * Maps a successful create_schedule tool_result to a create/schedule client action.
         */
        internal fun parseCreateScheduleToolResultStatic(obj: JsonObject): AiChatStreamEvent.ClientAction? {
            val toolName = obj.get("toolName")?.asString?.trim().orEmpty()
            // Only a create_schedule result with status ok, compared without case, becomes an
            // event; any other tool result yields nothing.
            if (!toolName.equals("create_schedule", ignoreCase = true)) return null
            val status = obj.get("status")?.asString?.trim().orEmpty()
            if (!status.equals("ok", ignoreCase = true)) return null
            val paramEl = obj.get("parameters") ?: return null
            // The parameters value may be a JSON object or a string holding one; any other form
            // yields null.
            val paramJson = when {
                paramEl.isJsonObject -> paramEl.toString()
                paramEl.isJsonPrimitive && paramEl.asJsonPrimitive.isString -> paramEl.asString
                else -> return null
            }
            val params = runCatching {
                // The parameters are wrapped under a "params" key before resolving; a parse
                // failure or an exception yields null.
                val root = JSONObject().put("params", JSONObject(paramJson))
                VoiceUiEventParser.resolveClientActionParams(root)
            }.getOrNull() ?: return null
            if (params.isEmpty()) return null
            val title = params["title"]?.toString()?.trim().orEmpty()
            // A schedule without a non-blank title is dropped.
            if (title.isEmpty()) return null
            Timber.Forest.tag("AiChatStream").i(
                "tool_result create_schedule → client_action create/schedule",
            )
            val turnId = obj.get("turnId")?.asString?.trim()?.takeIf { it.isNotEmpty() }
            return AiChatStreamEvent.ClientAction(
                action = "create",
                module = "schedule",
                params = params,
                turnId = turnId,
            )
        }

        internal fun jsonObjectOrNull(parent: JsonObject, key: String): JsonObject? {
            val el = parent.get(key) ?: return null
            return if (el.isJsonObject) el.asJsonObject else null
        }

        /** Parses a `location_required` chunk; a location request id is required. */
        internal fun parseLocationRequiredStatic(obj: JsonObject): AiChatStreamEvent.LocationRequired? {
            // Fields may sit in a nested data object or on the chunk itself; the data object wins
            // when it exists.
            val payload = jsonObjectOrNull(obj, "data") ?: obj
            // The request id is looked up under four spellings in the payload, then under two
            // spellings on the outer chunk.
            val requestId = strOrNullStatic(payload, "locationRequestId", "location_request_id", "requestId", "request_id")
                ?: strOrNullStatic(obj, "locationRequestId", "location_request_id")
            if (requestId.isNullOrBlank()) {
                Timber.Forest.tag("AiChatStream").w("location_required missing locationRequestId")
                return null
            }
            val perm = jsonObjectOrNull(payload, "permissionPrompt")
                ?: jsonObjectOrNull(payload, "permission_prompt")
                ?: jsonObjectOrNull(obj, "permissionPrompt")
            // If no permission prompt object exists, text, message or content are read from the
            // payload itself before the dedicated prompt-text keys.
            val promptText = strOrNullStatic(perm ?: payload, "text", "message", "content")
                ?: strOrNullStatic(payload, "permissionPromptText", "permission_prompt_text")
            val data = LocationRequiredPayload(
                locationRequestId = requestId,
                locationContextId = strOrNullStatic(payload, "locationContextId", "location_context_id"),
                permissionPromptText = promptText,
                turnStatus = strOrNullStatic(payload, "turnStatus", "turn_status"),
            )
            Timber.Forest.tag("AiChatStream").i(
                "%s",
                "📍 location_required requestId=${data.locationRequestId} prompt=${data.permissionPromptText?.take(80)}",
            )
            return AiChatStreamEvent.LocationRequired(data)
        }

        /** Parses a `location_snapshot` chunk; a turn status is required. */
        internal fun parseLocationSnapshotStatic(obj: JsonObject): AiChatStreamEvent.LocationSnapshot? {
            // As with location_required, the data object is read first, and the outer chunk is
            // used when it is missing.
            val payload = jsonObjectOrNull(obj, "data") ?: obj
            val turnStatus = strOrNullStatic(payload, "turnStatus", "turn_status")
                ?: strOrNullStatic(obj, "turnStatus", "turn_status")
            if (turnStatus.isNullOrBlank()) {
                Timber.Forest.tag("AiChatStream").w("location_snapshot missing turnStatus")
                return null
            }
            val answer = jsonObjectOrNull(payload, "answer") ?: jsonObjectOrNull(obj, "answer")
            // Answer text prefers a nested answer object, then flat answer or content keys on the
            // payload.
            val content = strOrNullStatic(answer, "content", "text")
                ?: strOrNullStatic(payload, "answerContent", "answer_content", "content", "text")
            val data = LocationSnapshotPayload(
                turnStatus = turnStatus,
                answerContent = content,
                errorMessage = strOrNullStatic(payload, "errorMessage", "error_message", "message", "error"),
                locationRequestId = strOrNullStatic(payload, "locationRequestId", "location_request_id"),
                reason = strOrNullStatic(payload, "reason"),
            )
            Timber.Forest.tag("AiChatStream").i(
                "%s",
                "location_snapshot turnStatus=${data.turnStatus} answerLen=${data.answerContent?.length ?: 0}",
            )
            return AiChatStreamEvent.LocationSnapshot(data)
        }

        /** Reads meta fields from a nested `meta` object, or from the chunk itself. */
        internal fun parseMetaEventStatic(obj: JsonObject): AiChatStreamEvent.Meta? {
            // When there is no nested meta object, the chunk itself is scanned, so flat chunks
            // such as {"userMessageId":5} also produce Meta.
            val m = jsonObjectOrNull(obj, "meta") ?: obj
            // languageLocked and languageProvisional are not in this list, so a chunk carrying
            // only those flags produces no event.
            if (!m.has("userMessageId") &&
                !m.has("user_message_id") &&
                !m.has("assistantMessageId") &&
                !m.has("assistant_message_id") &&
                !m.has("contentLanguageCode") &&
                !m.has("content_language_code") &&
                !m.has("ttsLanguageCode") &&
                !m.has("tts_language_code") &&
                !m.has("ttsLocaleRequired") &&
                !m.has("tts_locale_required") &&
                !m.has("ttsErrorCode") &&
                !m.has("tts_error_code")
            ) {
                return null
            }
            val parsed = AiChatStreamEvent.Meta(
                userMessageId = longOrNullStatic(m, "userMessageId", "user_message_id"),
                assistantMessageId = longOrNullStatic(m, "assistantMessageId", "assistant_message_id"),
                contentLanguageCode = strOrNullStatic(m, "contentLanguageCode", "content_language_code"),
                languageLocked = boolOrNullStatic(m, "languageLocked", "language_locked"),
                languageProvisional = boolOrNullStatic(m, "languageProvisional", "language_provisional"),
                ttsLanguageCode = strOrNullStatic(m, "ttsLanguageCode", "tts_language_code"),
                ttsLocaleRequired = boolOrNullStatic(m, "ttsLocaleRequired", "tts_locale_required"),
                ttsErrorCode = strOrNullStatic(m, "ttsErrorCode", "tts_error_code"),
            )
            // No usable fields were parsed: no event.
            if (parsed.userMessageId == null &&
                parsed.assistantMessageId == null &&
                parsed.contentLanguageCode.isNullOrBlank() &&
                parsed.ttsLanguageCode.isNullOrBlank() &&
                parsed.ttsLocaleRequired == null &&
                parsed.ttsErrorCode.isNullOrBlank()
            ) {
                return null
            }
            // Wrapped so that a logging failure never discards an already parsed Meta.
            runCatching {
                Timber.Forest.tag("AiChatStream").i(
                    "%s",
                    "Meta userMessageId=${parsed.userMessageId} assistantMessageId=${parsed.assistantMessageId} " +
                        "contentLanguageCode=${parsed.contentLanguageCode} languageLocked=${parsed.languageLocked} " +
                        "languageProvisional=${parsed.languageProvisional} ttsLanguageCode=${parsed.ttsLanguageCode} " +
                        "ttsLocaleRequired=${parsed.ttsLocaleRequired} ttsErrorCode=${parsed.ttsErrorCode}",
                )
            }
            return parsed
        }

        /**
         * Returns the first present key whose string value is non-blank after trimming. Blank
         * values fall through to later keys, and a null object yields null.
         */
        private fun strOrNullStatic(obj: JsonObject?, vararg keys: String): String? {
            if (obj == null) return null
            for (key in keys) {
                if (!obj.has(key)) continue
                val v = obj.get(key)
                if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                    val s = v.asString.trim()
                    if (s.isNotEmpty()) return s
                }
            }
            return null
        }

        private fun longOrNullStatic(obj: JsonObject, vararg keys: String): Long? {
            for (key in keys) {
                if (!obj.has(key)) continue
                val v = obj.get(key)
                // Numbers are read with asLong, so 12.9 gives 12.
                if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isNumber) {
                    return v.asLong
                }
                if (v != null && v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                    // A present string key decides the result even when it is not numeric: "abc"
                    // returns null without trying later keys.
                    return v.asString.trim().toLongOrNull()
                }
            }
            return null
        }

        private fun boolOrNullStatic(obj: JsonObject, vararg keys: String): Boolean? {
            for (key in keys) {
                if (!obj.has(key)) continue
                val v = obj.get(key) ?: continue
                if (!v.isJsonPrimitive) continue
                val p = v.asJsonPrimitive
                if (p.isBoolean) return p.asBoolean
                if (p.isString) {
                    // Only true/false/1/0 strings are recognised, ignoring case and spaces. Other
                    // strings move on to the next key.
                    when (p.asString.trim().lowercase()) {
                        "true", "1" -> return true
                        "false", "0" -> return false
                    }
                }
                // Numbers map through asInt, so 0.5 becomes 0 and counts as false.
                if (p.isNumber) return p.asInt != 0
            }
            return null
        }
    }

    private fun parseMetaEvent(obj: JsonObject): AiChatStreamEvent.Meta? = parseMetaEventStatic(obj)

    private fun parseCreateScheduleToolResult(obj: JsonObject): AiChatStreamEvent.ClientAction? =
        parseCreateScheduleToolResultStatic(obj)

    /**
     * Needs non-blank action and module fields. Parameter resolution failures are tolerated as an
     * empty map, so the action is still emitted.
     */
    private fun parseClientActionEvent(obj: JsonObject): AiChatStreamEvent.ClientAction? {
        val action = obj.get("action")?.asString?.trim().orEmpty()
        val module = obj.get("module")?.asString?.trim().orEmpty()
        if (action.isEmpty() || module.isEmpty()) return null
        val params = runCatching {
            VoiceUiEventParser.resolveClientActionParams(
                JSONObject(obj.toString()),
            )
        }.getOrElse { emptyMap() }
        val turnId = obj.get("turnId")?.asString?.trim()?.takeIf { it.isNotEmpty() }
        // Used only for the log line below, to show how many items the resolved params carry.
        val itemsNote = when (val it = params["items"]) {
            null -> "items=missing"
            is List<*> -> "items=${it.size}"
            is JSONArray -> "items=${it.length()}"
            else -> "itemsType=${it.javaClass.simpleName}"
        }
        Timber.Forest.tag("AiChatStream").i(
            "%s",
            "ClientAction action=$action module=$module turnId=$turnId $itemsNote",
        )
        return AiChatStreamEvent.ClientAction(
            action = action,
            module = module,
            params = params,
            turnId = turnId,
        )
    }

    /**
     * Non-primitive entries are skipped and strings are trimmed. For example ["a"," ",{}] gives
     * ["a"]. A missing or non-array suggestions key gives null, meaning no change.
     */
    private fun parseSuggestionsEvent(obj: JsonObject): AiChatStreamEvent.Suggestions? {
        val arr = obj["suggestions"]
        if (arr == null || !arr.isJsonArray) return null
        val items = mutableListOf<String>()
        for (el in arr.asJsonArray) {
            if (el.isJsonPrimitive) {
                val s = el.asString.trim()
                if (s.isNotEmpty()) items.add(s)
            }
        }
        // An empty array clears the suggestions.
        if (items.isEmpty()) {
            Timber.tag(LOG_TAG).d("Suggestions cleared (empty array)")
            return AiChatStreamEvent.Suggestions(emptyList())
        }
        Timber.tag(LOG_TAG).d("Suggestions items=$items")
        return AiChatStreamEvent.Suggestions(items)
    }

}
