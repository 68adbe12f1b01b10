/*
 * Runs server-sent-event summary streams and turns each `data:` line into a SummaryStreamEvent.
 * The translation path runs a coroutine on the IO dispatcher that the controller tracks in `job`,
 * and it reports failures and completion on the main dispatcher. The recording path is a suspend
 * function in the companion: it throws on error and returns the joined text. Both paths share one
 * flow: they open the body through Service, read it line by line in consumeSseLines, and map each
 * JSON payload in parsePayload, with TextDelta text collected into a StringBuilder.
 */
package com.example.dymestyandroid.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import timber.log.Timber

/** 管理单段录音 / 翻译记录 SSE 总结流。 */
class RecordingSummaryStreamController {

    /**
     * Holds the coroutine for the translation stream that is running now, or null when none runs;
     * only startTranslationSummaryStream and cancel change it.
     */
    private var job: Job? = null

    /**
     * A job that has finished but has not yet reset the field still counts as not streaming,
     * because isActive is false.
     */
    fun isStreaming(): Boolean = job?.isActive == true

    /**
     * The coroutine's finally block still runs after cancellation, so onFinally is still called
     * for the stream that was cancelled.
     */
    @Synchronized
    fun cancel() {
        job?.cancel()
        job = null
    }

    @Synchronized
    fun startTranslationSummaryStream(
        scope: CoroutineScope,
        service: Service,
        body: TranslationHistorySummaryStreamReq,
        onEvent: suspend (SummaryStreamEvent) -> Unit,
        onError: (Throwable) -> Unit,
        onFinally: () -> Unit,
    ) {
        // Stops any earlier stream first, so at most one translation stream at a time writes to
        // `job` and calls its callbacks.
        cancel()
        job = scope.launch(Dispatchers.IO) {
            // Collects only the TextDelta text and is used only for the summary log line in
            // finally.
            val collected = StringBuilder()
            var response: ResponseBody? = null
            try {
                try {
                    Timber.tag(LOG_TAG).d("translation/history/summary/stream 请求体: ${gson.toJson(body)}")
                    response = service.streamTranslationHistorySummary(body)
                    // An ErrorEvent throws from inside the callback before onEvent runs, which
                    // stops reading; the caller therefore never receives ErrorEvent through
                    // onEvent, only through onError.
                    consumeSseLines(response, { false }, LOG_TAG, onEvent = { event ->
                        when (event) {
                            is SummaryStreamEvent.TextDelta -> collected.append(event.text)
                            is SummaryStreamEvent.ErrorEvent -> throw SummaryStreamException(event.code, event.message)
                            else -> Unit
                        }
                        onEvent(event)
                    })
                } catch (e: CancellationException) {
                    // Rethrows cancellation, whether from cancel() or from scope shutdown, so it
                    // is never reported through onError.
                    throw e
                } catch (e: SummaryStreamException) {
                    Timber.tag(LOG_TAG).w("translation stream error code=${e.code}: ${e.message}")
                    // Callbacks run on the main dispatcher; `immediate` skips the re-dispatch when
                    // the caller is already on it.
                    withContext(Dispatchers.Main.immediate) { onError(e) }
                } catch (e: Throwable) {
                    Timber.tag(LOG_TAG).w(e, "%s", "translation stream error")
                    withContext(Dispatchers.Main.immediate) { onError(e) }
                }
            } finally {
                // Runs on every exit path, so the HTTP body is released even on cancel; an error
                // while closing is swallowed so that onFinally still runs.
                runCatching { response?.close() }
                if (collected.isNotEmpty()) {
                    Timber.tag(LOG_TAG).d(
                        "%s",
                        "translation/history/summary/stream 响应汇总 len=${collected.length} preview=${collected.take(500)}",
                    )
                }
                // 仅在当前仍是本次流时清空，避免覆盖新启动的流
                synchronized(this@RecordingSummaryStreamController) { if (job === coroutineContext[Job]) job = null }
                // NonCancellable lets this context switch finish even when the coroutine was
                // cancelled, so onFinally is called exactly once for each launched stream, and any
                // exception it throws is only logged.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    runCatching { onFinally() }.onFailure { Timber.tag(LOG_TAG).w(it, "%s", "onFinally error") }
                }
            }
        }
    }

    companion object {
        /** 录音与翻译记录总结 SSE 共用的日志 tag。 */
        private const val LOG_TAG = "SummaryStream"

        /**
         * Used only to log request bodies and to decode the mind-map JSON.
         */
        private val gson = Gson()

        /**
         * 请求 recording/summary/stream，解析 SSE 事件并返回汇总文本。
         */
        suspend fun consumeRecordingSummaryStream(
            service: Service,
            body: SummarizeStreamReq,
            shouldCancel: () -> Boolean = { false },
            onEvent: suspend (SummaryStreamEvent) -> Unit = {},
        ): String {
            // Returns every TextDelta joined in order; the text events "Hel" and "lo" give
            // "Hello".
            val collected = StringBuilder()
            var response: ResponseBody? = null
            try {
                Timber.tag(LOG_TAG).d("recording/summary/stream 请求体: ${gson.toJson(body)}")
                response = service.streamRecordingSummary(body)
                // An ErrorEvent or a true shouldCancel is thrown to the caller instead of being
                // returned, and any text collected so far is only logged.
                consumeSseLines(response, shouldCancel, LOG_TAG) { event ->
                    when (event) {
                        is SummaryStreamEvent.TextDelta -> collected.append(event.text)
                        is SummaryStreamEvent.ErrorEvent -> throw SummaryStreamException(event.code, event.message)
                        else -> Unit
                    }
                    onEvent(event)
                }
            } finally {
                runCatching { response?.close() }
                if (collected.isNotEmpty()) {
                    Timber.tag(LOG_TAG).d(
                        "%s",
                        "recording/summary/stream 响应汇总 len=${collected.length} preview=${collected.take(500)}",
                    )
                }
            }
            // Reached only when the stream ended normally at end of input; a Done event does not
            // stop the loop early.
            return collected.toString()
        }

        /** 逐行读取 SSE 响应，将 data 行解析为事件交给 [onEvent]。 */
        private suspend fun consumeSseLines(
            body: ResponseBody,
            shouldCancel: () -> Boolean,
            logTag: String = LOG_TAG,
            onEvent: suspend (SummaryStreamEvent) -> Unit,
        ) {
            // `use` closes the reader when the loop ends or throws; the caller also closes the
            // ResponseBody.
            BufferedReader(InputStreamReader(body.byteStream(), StandardCharsets.UTF_8)).use { reader ->
                while (true) {
                    // Cancellation is checked only between lines, so a readLine that is blocked
                    // waiting is not interrupted by it.
                    coroutineContext.ensureActive()
                    if (shouldCancel()) throw CancellationException("summary stream cancelled")
                    val line = reader.readLine() ?: break
                    val trimmed = line.trim()
                    // Blank lines separate SSE events and lines that start with ':' are comments;
                    // neither is ever parsed.
                    if (trimmed.isEmpty()) continue
                    if (trimmed.startsWith(":")) {
                        Timber.tag(logTag).d("SSE comment: $trimmed")
                        continue
                    }
                    // Other SSE fields such as event: or id: are dropped, and every data line is
                    // parsed on its own, so a payload split across several data lines is never
                    // joined.
                    if (!trimmed.startsWith("data:")) continue
                    val dataPayload = trimmed.removePrefix("data:").trim()
                    Timber.tag(logTag).d("SSE data: $dataPayload")
                    // Accepts both a bare and a JSON-quoted [DONE]; it emits Done and keeps
                    // reading until the server closes the stream.
                    if (dataPayload == "[DONE]" || dataPayload == "\"[DONE]\"") {
                        Timber.tag(logTag).d("SSE data: [DONE]")
                        onEvent(SummaryStreamEvent.Done)
                        continue
                    }
                    parsePayload(dataPayload).forEach { event ->
                        onEvent(event)
                    }
                }
            }
        }

        /**
         * Entry point for internal callers that cannot cancel; it uses the default log tag.
         */
        internal suspend fun consumeSseLines(
            body: ResponseBody,
            onEvent: suspend (SummaryStreamEvent) -> Unit,
        ) {
            consumeSseLines(body, { false }, onEvent = onEvent)
        }

        /**
         * Returns an empty list for anything it does not recognise: invalid JSON, arrays, objects
         * with no type, and the "plan" type or unknown types.
         */
        internal fun parsePayload(payload: String): List<SummaryStreamEvent> {
            val root = runCatching { JsonParser.parseString(payload) }.getOrNull() ?: return emptyList()
            // A JSON string "[DONE]" maps to Done here for direct callers; any other primitive is
            // ignored.
            if (root.isJsonPrimitive) {
                val s = root.asString.trim()
                return if (s == "[DONE]") listOf(SummaryStreamEvent.Done) else emptyList()
            }
            if (!root.isJsonObject) return emptyList()

            val obj = root.asJsonObject
            // The type is matched without regard to case, so "TEXT" and "text" both give a
            // TextDelta.
            val type = obj.get("type")?.asString?.lowercase() ?: return emptyList()
            return when (type) {
                "meta" -> listOf(
                    SummaryStreamEvent.Meta(
                        templateId = obj.intOrNull("templateId", "template_id"),
                        operationId = obj.strOrNull("operationId", "operation_id"),
                        pipelineMode = obj.strOrNull("pipelineMode", "pipeline_mode"),
                        mindMapStatus = obj.strOrNull("mindMapStatus", "mind_map_status"),
                    ),
                )
                "stage" -> {
                    // A stage event needs both a non-empty stage and a non-empty status; otherwise
                    // nothing is emitted.
                    val stage = obj.strOrNull("stage") ?: return emptyList()
                    val status = obj.strOrNull("status") ?: return emptyList()
                    listOf(SummaryStreamEvent.Stage(stage, status))
                }
                "text" -> {
                    obj.strOrNull("text")?.let { listOf(SummaryStreamEvent.TextDelta(it)) } ?: emptyList()
                }
                "mind_map" -> {
                    // A missing or empty status is treated as "failed"; a mindMap or mind_map
                    // field that fails to parse still emits the event, with mindMap set to null.
                    val status = obj.strOrNull("status") ?: "failed"
                    val mindMapElement = when {
                        obj.has("mindMap") -> obj.get("mindMap")
                        obj.has("mind_map") -> obj.get("mind_map")
                        else -> null
                    }
                    val mindMap = mindMapElement?.let {
                        runCatching { gson.fromJson(it, SummaryMindMap::class.java) }.getOrNull()
                    }
                    listOf(SummaryStreamEvent.MindMap(status = status, mindMap = mindMap))
                }
                "stream_end" -> listOf(SummaryStreamEvent.StreamEnd)
                "error" -> {
                    // Code may be absent (null); an empty or missing message gets the generic
                    // text.
                    listOf(
                        SummaryStreamEvent.ErrorEvent(
                            code = obj.intOrNull("code"),
                            message = obj.strOrNull("message") ?: "Summary stream error",
                        ),
                    )
                }
                "plan" -> emptyList()
                else -> emptyList()
            }
        }

        /**
         * Checks the keys in order and returns the first non-empty string value; for
         * {"operationId":"","operation_id":"x"} it returns "x", while numbers and objects are
         * skipped.
         */
        private fun JsonObject.strOrNull(vararg keys: String): String? {
            for (key in keys) {
                if (!has(key)) continue
                val raw = get(key)
                if (raw == null || !raw.isJsonPrimitive || !raw.asJsonPrimitive.isString) continue
                val value = raw.asString
                if (value.isNotEmpty()) return value
            }
            return null
        }

        /**
         * A number is returned through asInt, and a string is trimmed and parsed, so " 12 " gives
         * 12; a string that does not parse returns null at once without trying the later keys.
         */
        private fun JsonObject.intOrNull(vararg keys: String): Int? {
            for (key in keys) {
                if (!has(key)) continue
                val raw = get(key) ?: continue
                if (raw.isJsonPrimitive && raw.asJsonPrimitive.isNumber) return raw.asInt
                if (raw.isJsonPrimitive && raw.asJsonPrimitive.isString) return raw.asString.trim().toIntOrNull()
            }
            return null
        }
    }
}
