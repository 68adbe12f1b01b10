/*
 * Stands in for the app backend's text-to-speech (under /api/text-to-speech): the voice packs per module
 * and language, the user's chosen voice per language (get, save, delete; v1 and v2 paths), one-shot
 * synthesis (base64 audio), the streamed synthesis the read-aloud players use (raw 16 kHz mono
 * 16-bit little-endian PCM with the X-Audio-* headers) and the auto-stream-input WebSocket that
 * speaks an answer while it streams in (start -> ready, append -> audio, finish -> final; the
 * audio goes out as base64 PCM, which the client accepts in place of Opus). The speech is a
 * stand-in computed from the request: a soft tone whose length follows the text (about 60 ms a
 * character, at least 0.3 s).
 */
package com.rennorio.stubs.backend

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import com.google.gson.JsonParser
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private const val SAMPLE_RATE = 16_000

class TtsState {
    /** (uid, moduleCode, languageCode) -> (provider, voiceName, updatedAt) */
    val selected = mutableMapOf<Triple<Long, String, String>, Triple<String, String, Long>>()
}

private fun Call.tts(): TtsState = state.area("tts") { TtsState() }

private val VOICES: Map<String, List<Pair<String, String>>> = linkedMapOf(
    "zh-CN" to listOf("stub" to "zh-CN-Female-1", "stub" to "zh-CN-Male-1"),
    "en-US" to listOf("stub" to "en-US-Female-1", "stub" to "en-US-Male-1"),
    "ja-JP" to listOf("stub" to "ja-JP-Female-1"),
)

private fun voiceItem(provider: String, name: String, index: Int): Map<String, Any?> = linkedMapOf(
    "provider" to provider, "voiceName" to name,
    "displayNames" to mapOf("en" to name, "zh" to name),
    "previewText" to "Hello", "speechRate" to 1.0, "sortOrder" to index, "enabled" to true,
)

private fun Call.settingJson(module: String, lang: String): Map<String, Any?>? =
    tts().selected[Triple(user.id, module, lang)]?.let { (provider, voice, at) ->
        linkedMapOf("moduleCode" to module, "languageCode" to lang, "provider" to provider, "voiceName" to voice, "updatedAt" to at)
    }

/** PCM samples of a 440 Hz tone with fade in and out, as long as [text] asks for. */
internal fun speechPcm(text: String): ByteArray {
    val ms = (text.trim().length * 60L).coerceAtLeast(300L)
    val samples = (SAMPLE_RATE * ms / 1000L).toInt()
    val out = ByteArrayOutputStream(samples * 2)
    val fade = SAMPLE_RATE / 50
    for (i in 0 until samples) {
        val env = minOf(1.0, i.toDouble() / fade, (samples - i).toDouble() / fade)
        val v = (sin(2 * PI * 440.0 * i / SAMPLE_RATE) * 3000 * env).toInt()
        out.write(v and 0xFF)
        out.write((v shr 8) and 0xFF)
    }
    return out.toByteArray()
}

internal fun ttsRoutes(routes: Routes) {
    for (prefix in listOf("/api/text-to-speech", "/api/text-to-speech/v2")) {
        // TtsVoicesReq {moduleCode} -> TtsVoicesPackData (with the user's selections)
        routes.post("$prefix/voices") { call ->
            val module = call.body.str("moduleCode") ?: "AI_TRANSLATION"
            val selected = VOICES.keys.mapNotNull { lang -> call.settingJson(module, lang)?.let { lang to it } }.toMap()
            Json.ok(linkedMapOf(
                "updatedAt" to System.currentTimeMillis(),
                "moduleCode" to module,
                "voicesByLanguage" to VOICES.mapValues { (_, v) -> v.mapIndexed { i, (p, n) -> voiceItem(p, n, i) } },
                "selectedByLanguage" to selected,
            ))
        }
        routes.post("$prefix/voice-settings/get") { call ->
            Json.ok(call.settingJson(call.body.str("moduleCode") ?: "AI_TRANSLATION", call.body.need("languageCode")))
        }
        // TtsVoiceSettingSaveReq -> TtsUserVoiceSetting; only voices of the pack are accepted.
        routes.post("$prefix/voice-settings/save") { call ->
            val module = call.body.str("moduleCode") ?: "AI_TRANSLATION"
            val lang = call.body.need("languageCode")
            val provider = call.body.need("provider")
            val voice = call.body.need("voiceName")
            if (VOICES.values.flatten().none { it.first == provider && it.second == voice }) return@post Json.fail(404, "voice not found")
            call.tts().selected[Triple(call.user.id, module, lang)] = Triple(provider, voice, System.currentTimeMillis())
            Json.ok(call.settingJson(module, lang))
        }
        routes.post("$prefix/voice-settings/delete") { call ->
            call.tts().selected.remove(Triple(call.user.id, call.body.str("moduleCode") ?: "AI_TRANSLATION", call.body.need("languageCode")))
            Json.ok(null)
        }
    }

    // TextToSpeechReq -> TextToSpeechResponse (base64 LINEAR16)
    routes.post("/api/text-to-speech/synthesize") { call ->
        val text = call.body.need("text")
        val pcm = speechPcm(text)
        Json.ok(linkedMapOf(
            "audioContent" to Base64.getEncoder().encodeToString(pcm), "audioEncoding" to "LINEAR16",
            "sampleRateHertz" to SAMPLE_RATE, "voiceName" to (call.body.str("voiceName") ?: "stub-voice"),
            "audioSize" to pcm.size, "provider" to (call.body.str("provider") ?: "stub"), "moduleCode" to call.body.str("moduleCode"),
        ))
    }

    // AutoTtsSynthesizeReq {text, languageCode, moduleCode, audioFormat, speechRate} -> raw PCM stream
    routes.post("/api/text-to-speech/auto/synthesize-stream") { call ->
        val text = call.body.need("text")
        val lang = call.body.str("languageCode") ?: "en-US"
        val voice = VOICES[lang]?.firstOrNull() ?: ("stub" to "stub-voice")
        val pcm = speechPcm(text)
        okhttp3.mockwebserver.MockResponse()
            .setHeader("Content-Type", "application/octet-stream")
            .setHeader("X-Audio-Encoding", "PCM")
            .setHeader("X-Sample-Rate-Hertz", SAMPLE_RATE.toString())
            .setHeader("X-Audio-Channels", "1")
            .setHeader("X-Audio-Bits-Per-Sample", "16")
            .setHeader("X-Audio-Byte-Order", "LITTLE_ENDIAN")
            .setHeader("X-Tts-Provider", voice.first)
            .setHeader("X-Voice-Name", voice.second)
            .setHeader("X-Tts-Module", call.body.str("moduleCode") ?: "AI_TRANSLATION")
            .setHeader("X-Request-ID", "tts-" + call.state.nextId())
            .setBody(Buffer().write(pcm))
    }

    // The streaming read-aloud socket (AutoStreamTtsClient): ?token= of a signed-in user.
    routes.get("/api/text-to-speech/auto-stream-input", auth = false) { call ->
        call.state.sessionFor(call.query("token"))
            ?: return@get MockResponse().setResponseCode(401).setBody("""{"code":2004,"message":"token expired"}""")
        MockResponse().withWebSocketUpgrade(AutoTtsSocket())
    }
}

/** One read-aloud socket: each start opens a generation whose appended text comes back as speech. */
private class AutoTtsSocket : WebSocketListener() {
    private var generation = 0L
    private var language = "en-US"

    private fun send(ws: WebSocket, vararg fields: Pair<String, Any?>) {
        ws.send(Json.gson.toJson(linkedMapOf(*fields)))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        when (msg.str("type")) {
            "start" -> {
                generation++
                language = msg.str("languageCode") ?: language
                val voice = VOICES[language]?.firstOrNull() ?: ("stub" to "stub-voice")
                send(webSocket, "type" to "ready", "languageCode" to language, "generation" to generation,
                    "encoding" to "pcm", "sampleRate" to SAMPLE_RATE, "channels" to 1, "localeMatchConfirmed" to true,
                    "provider" to voice.first, "voiceName" to voice.second)
            }
            "append" -> {
                val chunk = msg.str("text").orEmpty()
                if (chunk.isBlank()) return send(webSocket, "type" to "error", "message" to "text_required", "generation" to generation)
                send(webSocket, "type" to "audio", "generation" to generation,
                    "audio" to Base64.getEncoder().encodeToString(speechPcm(chunk)))
            }
            "finish" -> send(webSocket, "type" to "final", "generation" to generation)
            "close" -> webSocket.close(1000, "bye")
        }
    }
}
