/*
 * Stands in for the app backend's text-to-speech (under /api/text-to-speech): the voice packs per module
 * and language, the user's chosen voice per language (get, save, delete; v1 and v2 paths), one-shot
 * synthesis (base64 audio) and the streamed synthesis the read-aloud players use (raw 16 kHz mono
 * 16-bit little-endian PCM with the X-Audio-* headers). The speech is a stand-in computed from the
 * request: a soft tone whose length follows the text (about 60 ms a character, at least 0.3 s).
 */
package com.rennorio.stubs.backend

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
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
}
