/*
 * Stands in for the live translation backend: the streaming-recognize WebSocket
 * (<ws base>/v2/ws/streaming-recognize?uid=&token=&protocolVersion=2&capabilities=translation_update)
 * and the text translation endpoint POST /api/translate/v2.
 *
 * The socket speaks the protocols the app's clients speak: the resumable session (open / opened,
 * resume / resumed, replay / replay_complete, heartbeat / pong, ended; events numbered by
 * eventSeq), the audio uplink (negotiate / negotiated, format / configured, ack, *_translate_end /
 * finished; binary frames "DYB1" with PCM or Opus, Opus decoded with concentus), the legacy binary
 * frames of RealtimeTranslationWsProtocol (START, AUDIO, HEARTBEAT, END → TRANSCRIPT,
 * TRANSLATION_UPDATE), the legacy multi_translate JSON with base64 PCM, and the push-to-talk
 * transcription (realtime_transcribe_start / realtime_transcribe / _end / _cancel → ok: ready,
 * partial, final, cancelled).
 *
 * Recognition and translation can't be had: a plain stand-in recognizer turns the audio it
 * receives into words (one pseudo-word per stretch of speech, its syllables computed from the
 * stretch's length, loudness and zero crossings; silence gives no words), and a plain stand-in
 * translation tags the text with the target language and reverses each word. Recognised text goes
 * out as "transcript" events (partial, then final with a segmentId), its translation as a
 * "translation_update" event when the socket asked for that capability.
 *
 * Each opened session keeps a translation history entry (TranslationState.histories) with the
 * recognised and translated text; a session that ends with text is added to the translation
 * histories the history endpoints serve (state.translationHistories(), DetailRoutes.kt).
 */
package com.rennorio.stubs.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.jaredmdobson.concentus.OpusDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import kotlin.math.abs
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** One live translation, as the history lists show it. */
class TranslationHistoryEntry(
    val id: Long,
    val uid: Long,
    var sourceLang: String,
    var targetLang: String,
    val createTime: String = Json.now(),
) {
    val sourceSegments = mutableListOf<String>()
    val translatedSegments = mutableListOf<String>()
    var durationMs: Long = 0L
    var finished: Boolean = false
    val sourceText: String get() = sourceSegments.joinToString(" ")
    val translatedText: String get() = translatedSegments.joinToString(" ")
}

class TranslationState {
    /** translationSessionId -> session */
    val sessions = linkedMapOf<String, RecognizeSession>()
    /** Every translation session's record, oldest first. */
    val histories = mutableListOf<TranslationHistoryEntry>()
    /** Bodies posted to /api/translate/v2 and what was answered. */
    val translations = mutableListOf<Pair<Map<String, Any?>, String>>()
}

/** A resumable translation session and its numbered events (kept for replay). */
class RecognizeSession(
    val id: String,
    val uid: Long,
    val action: String,
    val resumeToken: String,
    val history: TranslationHistoryEntry,
) {
    val streams = linkedMapOf<Int, RecognizeStream>()
    val events = mutableListOf<Pair<Long, String>>()
    var eventSeq = 0L
    var connectionEpoch = 1L
    var ended = false
    var socket: WebSocket? = null
}

/** One audio stream: its languages, its uplink position and its recognizer. */
class RecognizeStream(val index: Int, var lang: String, var sourceLang: String, var targetLang: String) {
    var codec = "pcm"
    var codecEpoch = 1
    var preSkipSamples = 0
    var receivedSequence = -1L
    var inputThroughSample = 0L
    var finished = false
    var framesSinceAck = 0
    var segmentSeq = 0
    /** When audio last came in; a segment left open this long after it is made final. */
    var lastAudioAt = 0L
    internal var decoder: OpusDecoder? = null
    internal val recognizer = StandInRecognizer()
}

private const val SAMPLE_RATE = 16_000
private const val UPLINK_MAGIC = 0x44594231
private const val ACK_EVERY_FRAMES = 10
private const val IDLE_FINAL_MS = 1_200L
private const val IDLE_CHECK_MS = 300L

private fun Call.translation(): TranslationState = state.area("translation") { TranslationState() }

/** Plain stand-in translation: the target language's tag, then every word reversed. */
internal fun standInTranslation(text: String, target: String): String {
    val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return ""
    return "[${target.ifBlank { "en-US" }}] " + words.joinToString(" ") { it.reversed() }
}

internal fun translationRoutes(routes: Routes) {
    routes.post("/api/translate/v2") { call ->
        val text = call.body.str("text").orEmpty()
        val target = call.body.str("target").orEmpty()
        val translated = standInTranslation(text, target)
        call.translation().translations += linkedMapOf<String, Any?>(
            "text" to text, "source" to call.body.str("source"), "target" to target,
            "uid" to call.body.str("uid"), "mode" to call.body.str("mode"),
        ) to translated
        Json.ok(linkedMapOf("translated" to translated))
    }

    routes.get("/v2/ws/streaming-recognize", auth = false) { call ->
        val session = call.state.sessionFor(call.query("token"))
            ?: return@get MockResponse().setResponseCode(401).setBody("""{"code":2004,"message":"token expired"}""")
        val capabilities = call.query("capabilities").orEmpty().split(',').map { it.trim() }
        MockResponse().withWebSocketUpgrade(
            StreamingRecognizeSocket(call.state, session.uid, "translation_update" in capabilities),
        )
    }
}

/** One streaming-recognize connection. */
private class StreamingRecognizeSocket(
    private val state: BackendState,
    private val uid: Long,
    private val translationUpdates: Boolean,
) : WebSocketListener() {
    private val translation: TranslationState get() = state.area("translation") { TranslationState() }

    /** The session this socket carries, when the app opened or resumed one. */
    private var session: RecognizeSession? = null
    /** Streams of a connection without a session (plain uplink, legacy JSON or binary). */
    private val plainStreams = linkedMapOf<Int, RecognizeStream>()
    private var businessAction = "single_translate"
    /** The legacy binary protocol answers with binary frames. */
    private var legacyBinary = false
    private lateinit var socket: WebSocket

    /** Ends segments whose audio stopped coming (the app stops a side without ending its stream). */
    private val idleTimer = java.util.Timer("streaming-recognize-idle", true)

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        idleTimer.schedule(
            object : java.util.TimerTask() {
                override fun run() {
                    synchronized(state) {
                        val now = System.currentTimeMillis()
                        for (st in streams().values) {
                            if (!st.finished && st.lastAudioAt > 0 && now - st.lastAudioAt > IDLE_FINAL_MS) {
                                st.lastAudioAt = 0
                                flushRecognizer(st)
                            }
                        }
                    }
                }
            },
            IDLE_CHECK_MS,
            IDLE_CHECK_MS,
        )
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        socket = webSocket
        val root = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        synchronized(state) { onJson(root) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        socket = webSocket
        synchronized(state) {
            when {
                bytes.size >= 4 && bytes.toByteArray().let { ByteBuffer.wrap(it).int } == UPLINK_MAGIC -> onUplinkFrame(bytes)
                bytes.size > 0 && bytes[0] == '{'.code.toByte() ->
                    runCatching { JsonParser.parseString(bytes.utf8()).asJsonObject }.getOrNull()?.let { onJson(it) }
                else -> onLegacyFrame(bytes)
            }
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = detach(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = detach(webSocket)

    private fun detach(webSocket: WebSocket) {
        idleTimer.cancel()
        synchronized(state) {
            session?.let { if (it.socket === webSocket) it.socket = null }
        }
    }

    private fun streams(): MutableMap<Int, RecognizeStream> = session?.streams ?: plainStreams

    // ---- JSON control ----------------------------------------------------------------------

    private fun onJson(root: JsonObject) {
        val action = root.str("action").orEmpty()
        val messageId = root.str("messageId")
        val data = root.opt("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val sessionObj = data.opt("session")?.takeIf { it.isJsonObject }?.asJsonObject
        val audio = data.opt("audio")?.takeIf { it.isJsonObject }?.asJsonObject
        if (action.startsWith("realtime_transcribe")) {
            transcribe(action, messageId, data)
            return
        }
        if (action.isNotBlank() && !action.endsWith("_end") && action != "heartbeat") businessAction = action
        when {
            action == "heartbeat" -> sendJson(
                null, null,
                "session" to linkedMapOf(
                    "version" to 1, "event" to "pong", "lastEventSeq" to (session?.eventSeq ?: 0L),
                ),
            )
            sessionObj?.str("event") == "open" -> openSession(messageId, action)
            sessionObj?.str("event") == "resume" -> resumeSession(messageId, action, sessionObj)
            sessionObj?.str("event") == "replay" -> replay(messageId, sessionObj.long("afterEventSeq") ?: 0L)
            action.endsWith("_end") -> endStream(messageId, data.int("streamIndex") ?: 1, audio?.long("endSample"))
            audio?.str("event") == "negotiate" -> negotiate(messageId, data)
            audio?.str("event") == "format" -> format(messageId, data.int("streamIndex") ?: 1, audio)
            audio?.str("event") == "ack" -> sendAck(stream(data.int("streamIndex") ?: 1), messageId)
            data.str("content") != null -> legacyJsonAudio(data)
        }
    }

    private fun openSession(messageId: String?, action: String) {
        val history = TranslationHistoryEntry(state.nextId(), uid, "auto", "en-US")
        translation.histories += history
        val s = RecognizeSession(
            id = "ts-" + UUID.randomUUID().toString().take(8),
            uid = uid,
            action = action,
            resumeToken = UUID.randomUUID().toString().replace("-", ""),
            history = history,
        )
        s.socket = socket
        translation.sessions[s.id] = s
        session = s
        // The resumeGraceMs and maxBufferedAudioMs figures are only reported here and never
        // enforced: a session stays in TranslationState.sessions and can be resumed at any later
        // time, and buffered audio is never counted against a limit.
        sendJson(
            messageId, action,
            "session" to linkedMapOf(
                "version" to 1, "event" to "opened", "translationSessionId" to s.id,
                "resumeToken" to s.resumeToken, "connectionEpoch" to s.connectionEpoch, "state" to "ACTIVE",
                "resumeGraceMs" to 30_000L, "maxBufferedAudioMs" to 10_000L, "historyId" to history.id.toString(),
                "lastEventSeq" to 0L,
            ),
        )
    }

    private fun resumeSession(messageId: String?, action: String, sessionObj: JsonObject) {
        val s = translation.sessions[sessionObj.str("translationSessionId")]
        if (s == null || s.resumeToken != sessionObj.str("resumeToken") || s.uid != uid) {
            sendJson(
                messageId, action,
                "session" to linkedMapOf("version" to 1, "event" to "error", "errorCode" to "session_lost", "reason" to "session_lost"),
            )
            return
        }
        s.socket?.takeIf { it !== socket }?.cancel()
        s.socket = socket
        s.connectionEpoch++
        session = s
        if (s.ended) {
            sendJson(
                messageId, action,
                "session" to linkedMapOf("version" to 1, "event" to "ended", "state" to "ENDED", "reason" to "finished"),
            )
            return
        }
        sendJson(
            messageId, action,
            "session" to linkedMapOf(
                "version" to 1, "event" to "resumed", "translationSessionId" to s.id,
                "connectionEpoch" to s.connectionEpoch, "state" to "ACTIVE", "resumeGraceMs" to 30_000L,
                "maxBufferedAudioMs" to 10_000L, "lastEventSeq" to s.eventSeq,
                "streams" to s.streams.values.map { st ->
                    linkedMapOf(
                        "streamIndex" to st.index, "codec" to st.codec, "codecEpoch" to st.codecEpoch,
                        "formatState" to if (st.finished) "FINISHED" else "ACTIVE",
                        "preSkipSamples" to st.preSkipSamples, "lang" to st.lang, "sourceLang" to st.sourceLang,
                        "targetLang" to st.targetLang, "receivedSequence" to st.receivedSequence,
                        "inputThroughSample" to st.inputThroughSample,
                        "decodedThroughSample" to st.inputThroughSample,
                        "dispatchedThroughSample" to st.inputThroughSample, "finished" to st.finished,
                    )
                },
            ),
        )
        replay(messageId, sessionObj.long("lastAppliedEventSeq") ?: 0L)
    }

    /** Sends the session's events after [afterEventSeq] again, then replay_complete. */
    private fun replay(messageId: String?, afterEventSeq: Long) {
        val s = session ?: return
        s.events.filter { it.first > afterEventSeq }.forEach { socket.send(it.second) }
        sendJson(
            messageId, s.action,
            "session" to linkedMapOf("version" to 1, "event" to "replay_complete", "throughEventSeq" to s.eventSeq),
        )
    }

    private fun stream(index: Int): RecognizeStream =
        streams().getOrPut(index) { RecognizeStream(index, "auto", "auto", "en-US") }

    private fun negotiate(messageId: String?, data: JsonObject) {
        val index = data.int("streamIndex") ?: 1
        val st = stream(index)
        st.lang = data.str("lang") ?: st.lang
        st.sourceLang = data.str("sourceLang") ?: st.sourceLang
        st.targetLang = data.str("targetLang") ?: st.targetLang
        session?.history?.let { h ->
            if (index == 1 || h.sourceSegments.isEmpty()) {
                h.sourceLang = st.sourceLang
                h.targetLang = st.targetLang
            }
        }
        sendJson(
            messageId, businessAction,
            "audio" to linkedMapOf(
                "protocolVersion" to 2, "event" to "negotiated", "transport" to "binary", "streamIndex" to index,
                "codec" to st.codec, "codecEpoch" to st.codecEpoch,
            ),
        )
    }

    private fun format(messageId: String?, index: Int, audio: JsonObject) {
        val st = stream(index)
        st.codec = audio.str("codec") ?: st.codec
        st.codecEpoch = audio.int("codecEpoch") ?: st.codecEpoch
        st.preSkipSamples = audio.int("preSkipSamples") ?: 0
        st.decoder = if (st.codec == "opus") OpusDecoder(SAMPLE_RATE, 1) else null
        sendJson(
            messageId, businessAction,
            "audio" to linkedMapOf(
                "protocolVersion" to 2, "event" to "configured", "streamIndex" to index, "codec" to st.codec,
                "codecEpoch" to st.codecEpoch,
            ),
        )
    }

    private fun sendAck(st: RecognizeStream, messageId: String?) {
        st.framesSinceAck = 0
        // decodedThroughSample and dispatchedThroughSample are always reported equal to
        // inputThroughSample, because this stub decodes and recognises each frame as soon as it
        // arrives instead of tracking those stages separately.
        sendJson(
            messageId, businessAction,
            "audio" to linkedMapOf(
                "protocolVersion" to 2, "event" to "ack", "streamIndex" to st.index,
                "receivedSequence" to st.receivedSequence, "inputThroughSample" to st.inputThroughSample,
                "decodedThroughSample" to st.inputThroughSample, "dispatchedThroughSample" to st.inputThroughSample,
                "codec" to st.codec, "codecEpoch" to st.codecEpoch,
            ),
        )
    }

    private fun endStream(messageId: String?, index: Int, endSample: Long?) {
        val st = stream(index)
        flushRecognizer(st)
        st.finished = true
        sendJson(
            messageId, businessAction,
            "audio" to linkedMapOf(
                "protocolVersion" to 2, "event" to "finished", "streamIndex" to index,
                "receivedSequence" to st.receivedSequence, "inputThroughSample" to (endSample ?: st.inputThroughSample),
                "finished" to true,
            ),
        )
        val s = session ?: return
        if (!s.ended && s.streams.values.all { it.finished }) {
            s.ended = true
            s.history.finished = true
            // The finished translation joins the histories the app lists (DetailRoutes.kt).
            val h = s.history
            if (h.sourceSegments.isNotEmpty()) {
                state.translationHistories().add(
                    TranslationHistory(
                        id = h.id, uid = uid, operationId = "tr-${h.id}", fileName = "Translation ${h.createTime}",
                        sourceLang = h.sourceLang, targetLang = h.targetLang, originalText = h.sourceText,
                        translatedText = h.translatedText, duration = (h.durationMs / 1000).toInt(),
                    ),
                )
            }
            emitEvent(
                "session" to linkedMapOf(
                    "version" to 1, "event" to "ended", "translationSessionId" to s.id, "state" to "ENDED",
                    "reason" to "finished",
                ),
            )
        }
    }

    // ---- push-to-talk transcription (realtime_transcribe_*) -----------------------------------

    /** utteranceId -> recognizer and the final text so far */
    private val utterances = linkedMapOf<String, Pair<StandInRecognizer, MutableList<String>>>()

    private fun transcribe(action: String, messageId: String?, data: JsonObject) {
        val utteranceId = data.str("utteranceId") ?: return
        fun reply(event: String, vararg fields: Pair<String, Any?>) {
            val body = linkedMapOf<String, Any?>("event" to event, "utteranceId" to utteranceId)
            fields.forEach { (k, v) -> body[k] = v }
            val root = linkedMapOf<String, Any?>("action" to "ok", "sessionId" to "rt-$uid")
            if (messageId != null) root["messageId"] = messageId
            root["data"] = body
            socket.send(Json.gson.toJson(root))
        }
        when (action) {
            "realtime_transcribe_start" -> {
                utterances[utteranceId] = StandInRecognizer() to mutableListOf()
                reply("ready")
            }
            "realtime_transcribe" -> {
                val (recognizer, finals) = utterances[utteranceId] ?: return
                val pcm = runCatching { Base64.getDecoder().decode(data.str("content")) }.getOrNull() ?: return
                for (update in recognizer.feed(pcmSamples(pcm))) {
                    if (update.isFinal) finals += update.text
                    reply("partial", "text" to (finals + listOfNotNull(update.text.takeIf { !update.isFinal })).joinToString(" "))
                }
            }
            "realtime_transcribe_end" -> {
                val (recognizer, finals) = utterances.remove(utteranceId) ?: return
                recognizer.flush().filter { it.isFinal }.forEach { finals += it.text }
                // The detectedLanguage (en-US) and confidence (0.5) sent here are fixed values
                // that do not depend on the audio; no language detection or confidence scoring
                // takes place.
                reply("final", "final" to true, "text" to finals.joinToString(" "), "detectedLanguage" to "en-US", "confidence" to 0.5)
            }
            "realtime_transcribe_cancel" -> {
                utterances.remove(utteranceId)
                reply("cancelled")
            }
        }
    }

    // ---- audio --------------------------------------------------------------------------------

    private fun onUplinkFrame(bytes: ByteString) {
        val buf = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.BIG_ENDIAN)
        if (bytes.size < 30) return
        buf.int
        val codec = buf.get().toInt() and 0xFF
        val index = buf.get().toInt() and 0xFF
        // The codecEpoch in the frame header is skipped, so a frame is decoded with the stream's
        // current decoder whatever epoch it carries. The codec byte only selects PCM (value 1);
        // every other value is treated as Opus.
        buf.int // codecEpoch
        val sequence = buf.long
        val startSample = buf.long
        val sampleCount = buf.int
        val payload = ByteArray(bytes.size - 30).also { buf.get(it) }
        val st = stream(index)
        // A frame already received (a replay after a reconnect) is not heard twice.
        if (sequence <= st.receivedSequence) return
        st.receivedSequence = sequence
        st.inputThroughSample = startSample + sampleCount
        val samples = when (codec) {
            1 -> pcmSamples(payload)
            else -> {
                val decoder = st.decoder ?: OpusDecoder(SAMPLE_RATE, 1).also { st.decoder = it }
                val out = ShortArray(960)
                val n = runCatching { decoder.decode(payload, 0, payload.size, out, 0, 960, false) }.getOrDefault(0)
                out.copyOf(n.coerceAtMost(sampleCount.coerceAtLeast(0)))
            }
        }
        session?.history?.let { it.durationMs = st.inputThroughSample * 1000 / SAMPLE_RATE }
        hear(st, samples)
        if (++st.framesSinceAck >= ACK_EVERY_FRAMES) sendAck(st, null)
    }

    /** Legacy multi_translate audio: base64 PCM in data.content. */
    private fun legacyJsonAudio(data: JsonObject) {
        val st = stream(data.int("streamIndex") ?: 1)
        st.sourceLang = data.str("sourceLang") ?: data.str("lang") ?: st.sourceLang
        st.targetLang = data.str("targetLang") ?: st.targetLang
        val pcm = runCatching { Base64.getDecoder().decode(data.str("content")) }.getOrNull() ?: return
        hear(st, pcmSamples(pcm))
    }

    /** Legacy binary frames: u8 type + u32 length, then the payload. */
    private fun onLegacyFrame(bytes: ByteString) {
        if (bytes.size < 5) return
        legacyBinary = true
        val type = bytes[0].toInt() and 0xFF
        val payload = bytes.substring(5)
        val st = stream(1)
        when (type) {
            1 -> {
                val src = readU16String(payload, 0)
                val tgt = src?.let { readU16String(payload, it.second) }
                st.sourceLang = src?.first ?: st.sourceLang
                st.targetLang = tgt?.first ?: st.targetLang
            }
            2 -> hear(st, pcmSamples(payload.toByteArray()))
            4 -> flushRecognizer(st)
        }
    }

    private fun hear(st: RecognizeStream, samples: ShortArray) {
        st.lastAudioAt = System.currentTimeMillis()
        for (update in st.recognizer.feed(samples)) emitRecognition(st, update)
    }

    private fun flushRecognizer(st: RecognizeStream) {
        for (update in st.recognizer.flush()) emitRecognition(st, update)
    }

    private fun emitRecognition(st: RecognizeStream, update: StandInRecognizer.Update) {
        if (!update.isFinal) {
            if (legacyBinary) {
                socket.send(transcriptFrame(false, update.text, ""))
            } else {
                emitEvent(
                    "streamIndex" to st.index, "event" to "transcript", "isFinal" to false,
                    "segmentId" to "seg-${st.index}-${st.segmentSeq + 1}", "text" to update.text, "translatedText" to "",
                )
            }
            return
        }
        val segmentId = "seg-${st.index}-${++st.segmentSeq}"
        val translated = standInTranslation(update.text, st.targetLang)
        session?.history?.let { h ->
            h.sourceSegments += update.text
            h.translatedSegments += translated
        }
        if (legacyBinary) {
            socket.send(transcriptFrame(true, update.text, translated))
            return
        }
        // With the translation_update capability the translation follows the final transcript as
        // its own event; without it the transcript carries it.
        emitEvent(
            "streamIndex" to st.index, "event" to "transcript", "isFinal" to true, "segmentId" to segmentId,
            "text" to update.text, "translatedText" to if (translationUpdates) "" else translated,
        )
        if (translationUpdates) {
            emitEvent(
                "streamIndex" to st.index, "event" to "translation_update", "segmentId" to segmentId,
                "translatedText" to translated,
            )
        }
    }

    /** A recognition event: numbered and kept for replay inside a session, sent as it is otherwise. */
    private fun emitEvent(vararg fields: Pair<String, Any?>) {
        val data = linkedMapOf<String, Any?>()
        val s = session
        if (s != null) {
            s.eventSeq++
            val sessionFields = (fields.firstOrNull { it.first == "session" }?.second as? Map<*, *>).orEmpty()
            data["session"] = linkedMapOf<String, Any?>("version" to 1, "eventSeq" to s.eventSeq) +
                sessionFields.entries.associate { (k, v) -> k.toString() to v }
        }
        fields.filter { it.first != "session" }.forEach { (k, v) -> data[k] = v }
        if (s == null && data.isEmpty()) return
        val json = Json.gson.toJson(
            linkedMapOf("messageId" to "evt-" + UUID.randomUUID().toString().take(8), "action" to businessAction, "data" to data),
        )
        if (s != null) {
            s.events += s.eventSeq to json
            s.socket?.send(json)
        } else {
            socket.send(json)
        }
    }

    private fun sendJson(messageId: String?, action: String?, vararg data: Pair<String, Any?>) {
        val root = linkedMapOf<String, Any?>()
        if (messageId != null) root["messageId"] = messageId
        if (action != null) root["action"] = action
        root["data"] = linkedMapOf(*data)
        socket.send(Json.gson.toJson(root))
    }

    private fun pcmSamples(bytes: ByteArray): ShortArray {
        val out = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    private fun transcriptFrame(isFinal: Boolean, text: String, translated: String): ByteString {
        val payload = Buffer()
        payload.writeByte(if (isFinal) 1 else 0)
        writeU16String(payload, text)
        writeU16String(payload, translated)
        val body = payload.readByteArray()
        val out = Buffer()
        out.writeByte(17)
        out.writeInt(body.size)
        out.write(body)
        return out.readByteString()
    }

    private fun writeU16String(buffer: Buffer, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val len = bytes.size.coerceAtMost(65_535)
        buffer.writeShort(len)
        buffer.write(bytes, 0, len)
    }

    private fun readU16String(bytes: ByteString, offset: Int): Pair<String, Int>? {
        if (offset + 2 > bytes.size) return null
        val len = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
        if (offset + 2 + len > bytes.size) return null
        return bytes.substring(offset + 2, offset + 2 + len).utf8() to offset + 2 + len
    }
}

/**
 * Stand-in speech recognition: 20 ms windows louder than a threshold are speech. A stretch of
 * speech becomes one word whose syllables follow from the stretch (its length gives their number,
 * its zero crossings the consonants, its loudness the vowels). A word is reported as partial text;
 * 0.6 s of silence, eight words or the end of the audio make the segment final.
 */
internal class StandInRecognizer {
    class Update(val text: String, val isFinal: Boolean)

    private val words = mutableListOf<String>()
    private var speechWindows = 0
    private var energySum = 0L
    private var crossingsSum = 0L
    private var silentWindows = 0
    private val pending = ShortArray(WINDOW)
    private var pendingCount = 0

    fun feed(samples: ShortArray): List<Update> {
        val out = mutableListOf<Update>()
        for (s in samples) {
            pending[pendingCount++] = s
            if (pendingCount == WINDOW) {
                window(out)
                pendingCount = 0
            }
        }
        return out
    }

    fun flush(): List<Update> {
        val out = mutableListOf<Update>()
        endWord(out)
        endSegment(out)
        return out
    }

    private fun window(out: MutableList<Update>) {
        var energy = 0L
        var crossings = 0
        for (i in 0 until WINDOW) {
            energy += abs(pending[i].toInt())
            if (i > 0 && (pending[i] >= 0) != (pending[i - 1] >= 0)) crossings++
        }
        val mean = energy / WINDOW
        if (mean >= SPEECH_LEVEL) {
            speechWindows++
            energySum += mean
            crossingsSum += crossings
            silentWindows = 0
            if (speechWindows >= MAX_WORD_WINDOWS) endWord(out)
        } else {
            silentWindows++
            if (speechWindows > 0) endWord(out)
            if (silentWindows >= SEGMENT_SILENCE_WINDOWS) endSegment(out)
        }
    }

    private fun endWord(out: MutableList<Update>) {
        if (speechWindows < MIN_WORD_WINDOWS) {
            speechWindows = 0
            energySum = 0
            crossingsSum = 0
            return
        }
        val energyBucket = (63 - java.lang.Long.numberOfLeadingZeros((energySum / speechWindows).coerceAtLeast(1)))
        val crossingBucket = (crossingsSum / speechWindows).toInt() / 8
        val syllables = 1 + speechWindows / 10
        val word = buildString {
            for (i in 0 until syllables) {
                append(CONSONANTS[(crossingBucket + i * 3) % CONSONANTS.length])
                append(VOWELS[(energyBucket + i) % VOWELS.length])
            }
        }
        words += word
        speechWindows = 0
        energySum = 0
        crossingsSum = 0
        if (words.size >= MAX_SEGMENT_WORDS) {
            endSegment(out)
        } else {
            out += Update(words.joinToString(" "), isFinal = false)
        }
    }

    private fun endSegment(out: MutableList<Update>) {
        if (words.isEmpty()) return
        out += Update(words.joinToString(" "), isFinal = true)
        words.clear()
    }

    private companion object {
        const val WINDOW = 320
        const val SPEECH_LEVEL = 300
        const val MIN_WORD_WINDOWS = 3
        const val MAX_WORD_WINDOWS = 25
        const val SEGMENT_SILENCE_WINDOWS = 30
        const val MAX_SEGMENT_WORDS = 8
        const val CONSONANTS = "bdfgklmnprstvz"
        const val VOWELS = "aeiou"
    }
}
