/*
 * Formats voice-session DataStream and control traffic as timestamped, pretty-printed JSON and
 * logs it through Timber under one tag. Downstream events on a type whitelist are reduced to a few
 * identifying fields. Every other payload goes through recursive redaction that masks values under
 * sensitive keys. beginSession and appendToSession have empty bodies, so output reaches only
 * Timber. Export state is a pending file in a StateFlow plus a CompletableDeferred, and
 * resolveExport or discardSessionLog clears both and completes the deferred.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.dymestyandroid.locale.startActivitySafely
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedWriter
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Dedicated DataStream logger.
 */
object VoiceRtcLogger {

    const val TAG = "VoiceRtc"
    /**
     * Fixed to Locale.US so timestamps read the same whatever the device locale.
     */
    private val tsFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Kept lower-case because redact lower-cases each key before the lookup, so "Authorization" or
     * "userToken" also match.
     */
    private val SENSITIVE = setOf("token", "authorization", "usertoken", "cookie", "password")

    /**
     * Null means no export is pending; observers see only the read-only view below.
     */
    private val _pendingExportFile = MutableStateFlow<File?>(null)
    val pendingExportFile: StateFlow<File?> = _pendingExportFile.asStateFlow()

    /**
     * Completed with the user's choice by resolveExport, or with false by discardSessionLog.
     */
    @Volatile
    private var pendingDecision: CompletableDeferred<Boolean>? = null

    private var sessionFile: File? = null
    private var sessionWriter: BufferedWriter? = null
    /**
     * Guards sessionFile and sessionWriter; closeWriterLocked expects the caller to hold it.
     */
    private val fileLock = Any()

    /** Summary whitelist for downstream events. */
    private val SUMMARY_TYPES = setOf(
        "assistant_delta",
        "transcript",
        "audio_frame",
        "tts_first_pcm",
        "asr_first_partial",
        "pcm_enqueued",
        "pcm_sent",
        "tts_connecting",
        "tts_connected",
        "tts_socket_connected",
        "tts_preconnect_scheduled",
        "tts_preconnect_started",
        "tts_preconnect_failed",
        "tts_disconnected",
        "agent_routing",
        "agent_meta_received",
        "voice_session_ready",
        "rtc_connected",
        "stt_ready",
        "client_playback_ready",
        "client_first_audio_played"
    )

    /** Session file logging is disabled; nothing is opened here. */
    fun beginSession(context: Context, sessionId: String) {
    }

    /**
     * A whitelisted type such as "transcript" is logged in short form; anything else, including a
     * missing type shown as "?", is logged in full after redaction.
     */
    fun down(event: JSONObject) {
        val type = event.optString("type", "?")
        val display =
            if (shouldSummarize(type)) summarize(event, type)
            else redact(event)
        // toString(2) indents nested JSON by two spaces per level.
        val line = "[${now()}] ↓ $type\n${display.toString(2)}"
        Timber.tag(TAG).i(line)
        appendToSession(line)
    }

    fun up(payload: JSONObject) {
        val redacted = redact(payload)
        val line = "[${now()}] ↑ DataStream\n${redacted.toString(2)}"
        Timber.tag(TAG).i(line)
        appendToSession(line)
    }

    fun upControl(payload: JSONObject) {
        val redacted = redact(payload)
        val line = "[${now()}] ↑ Control\n${redacted.toString(2)}"
        Timber.tag(TAG).i(line)
        appendToSession(line)
    }

    /**
     * With the default uplink=false the arrow is ↓.
     */
    fun controlFrame(payload: JSONObject, uplink: Boolean = false) {
        val redacted = redact(payload)
        val arrow = if (uplink) "↑" else "↓"
        val type = payload.optString("type", "?")
        val line = "[${now()}] $arrow ControlFrame $type\n${redacted.toString(2)}"
        Timber.tag(TAG).i(line)
        appendToSession(line)
    }

    fun warn(msg: String, detail: JSONObject? = null) {
        // With no detail the suffix is empty and the line is just the timestamp and message.
        val suffix = detail?.let { "\n${redact(it).toString(2)}" }.orEmpty()
        val line = "[${now()}] $msg$suffix"
        Timber.tag(TAG).w(line)
        appendToSession(line)
    }

    fun logDeviceTimeZone() {
        val zone = ZoneId.systemDefault()
        // The offset id is "Z" for UTC, otherwise a form like "+08:00".
        val offset = ZonedDateTime.now().offset.id
        val line = "[${now()}] deviceTimeZone=${zone.id} offset=$offset"
        Timber.tag(TAG).i(line)
        appendToSession(line)
    }

    /** Closes and deletes the session log without prompting the user. */
    fun discardSessionLog() {
        // File state is cleared under the lock, and export state is reset afterwards outside it.
        synchronized(fileLock) {
            closeWriterLocked(deleteFile = true)
            sessionFile = null
        }
        val file = _pendingExportFile.value
        _pendingExportFile.value = null
        // Completing with false releases any coroutine waiting on the decision; completing an
        // already-completed deferred has no effect.
        pendingDecision?.complete(false)
        pendingDecision = null
        file?.let { runCatching { it.delete() } }
    }

    /** Export prompt is disabled: discards the session log and returns null. */
    suspend fun awaitExportDecision(timeoutMs: Long = 120_000L): Boolean? {
        discardSessionLog()
        return null
    }

    fun resolveExport(context: Context, export: Boolean) {
        // Both values are read and cleared before acting, so a second call finds nothing left to
        // share or delete.
        val file = _pendingExportFile.value
        val decision = pendingDecision
        _pendingExportFile.value = null
        pendingDecision = null
        if (file != null) {
            if (export) shareFile(context, file) else runCatching { file.delete() }
        }
        // The decision is completed even when no file was pending.
        decision?.complete(export)
    }

    internal fun shouldSummarize(type: String): Boolean {
        if (type !in SUMMARY_TYPES) return false
        // With verbose diagnostics on, assistant deltas are logged in full, redacted, text
        // included.
        if (type == "assistant_delta" && VoiceRtcDiag.verbose) return false
        return true
    }

    internal fun summarize(src: JSONObject, type: String): JSONObject {
        val out = JSONObject()
        copyIfPresent(src, out, "type", "sessionId", "timestamp", "generation", "eventSeq", "eventId", "epoch")
        when (type) {
            "assistant_delta" -> {
                copyIfPresent(src, out, "responseId", "turnId", "revision")
                // Only the length is kept; optString gives "" for a missing text, so the length is
                // 0.
                out.put("textLength", src.optString("text").length)
            }
            "transcript" -> {
                copyIfPresent(src, out, "utteranceId", "turnId", "final", "appendMode")
                val text = src.optString("text")
                out.put("textLength", text.length)
                // Short transcripts stay readable: a 12-character text is copied, but a
                // 41-character one shows only textLength 41.
                if (text.length in 1..40) {
                    out.put("text", text)
                }
            }
            "asr_first_partial" -> {
                copyIfPresent(src, out, "utteranceId", "asrFirstPartialMs")
                out.put("textLength", src.optString("text").length)
            }
            "audio_frame", "tts_first_pcm", "pcm_enqueued", "pcm_sent",
            "tts_connecting", "tts_connected", "tts_socket_connected", "tts_preconnect_scheduled",
            "tts_preconnect_started", "tts_preconnect_failed", "tts_disconnected", "agent_routing",
            "agent_meta_received", "voice_session_ready", "rtc_connected",
            "stt_ready", "client_playback_ready", "client_first_audio_played" -> {
                copyIfPresent(src, out, "sequence", "firstSequence", "lastSequence", "responseId", "reason", "status")
            }
            else -> out.put("textLength", src.optString("text").length)
        }
        return out
    }

    internal fun redact(src: JSONObject): JSONObject {
        val out = JSONObject()
        val keys = src.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val lower = key.lowercase(Locale.US)
            var value = src.get(key)
            value = when {
                // The sensitive check runs first, so a nested object under "cookie" is masked as
                // one string and is not recursed into.
                lower in SENSITIVE -> mask(value)
                value is JSONObject -> redact(value)
                value is JSONArray -> redactArray(value)
                else -> value
            }
            out.put(key, value)
        }
        return out
    }

    private fun redactArray(src: JSONArray): JSONArray {
        val out = JSONArray()
        // Arrays have no keys, so only objects nested inside them can have values masked.
        for (i in 0 until src.length()) {
            out.put(
                when (val v = src.get(i)) {
                    is JSONObject -> redact(v)
                    is JSONArray -> redactArray(v)
                    else -> v
                }
            )
        }
        return out
    }

    private fun copyIfPresent(src: JSONObject, dst: JSONObject, vararg keys: String) {
        keys.forEach { key ->
            if (src.has(key)) dst.put(key, src.get(key))
        }
    }

    /**
     * "abcdefghijkl" becomes "abcd…ijkl". Any value of 8 characters or fewer becomes "***". Null
     * or empty becomes "". Non-strings are masked via toString.
     */
    private fun mask(v: Any?): String {
        val s = v?.toString().orEmpty()
        if (s.isEmpty()) return ""
        return when {
            s.length <= 8 -> "***"
            else -> s.take(4) + "…" + s.takeLast(4)
        }
    }

    private fun now() = ZonedDateTime.now().format(tsFmt)

    /** Session file logging is disabled. */
    private fun appendToSession(line: String) {
    }

    private fun closeWriterLocked(deleteFile: Boolean) {
        // Each step is wrapped separately so a failed flush still lets close run.
        runCatching { sessionWriter?.flush() }
        runCatching { sessionWriter?.close() }
        sessionWriter = null
        if (deleteFile) {
            // The file is deleted only on request; otherwise sessionFile is left as it is.
            sessionFile?.let { runCatching { it.delete() } }
            sessionFile = null
        }
    }

    private fun shareFile(context: Context, file: File) {
        // The authority must match a FileProvider declared for this package, and getUriForFile
        // throws IllegalArgumentException for a file outside its configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "VoiceRtc DataStream log")
            // Without this grant the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivitySafely(
            Intent.createChooser(share, "导出 DataStream 日志")
        )
    }
}
