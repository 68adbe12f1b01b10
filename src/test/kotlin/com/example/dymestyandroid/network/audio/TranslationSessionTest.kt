package com.example.dymestyandroid.network.audio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.TranslateReq
import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import com.example.dymestyandroid.network.audio.session.openAuthenticatedTranslationSocket
import com.example.dymestyandroid.ui.TranslationWsEvent
import com.example.dymestyandroid.ui.buildStreamingUrl
import com.example.dymestyandroid.ui.parseTranslationWsEvent
import com.rennorio.stubs.backend.Backend
import com.rennorio.stubs.backend.StubUser
import com.rennorio.stubs.backend.TranslationState
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What live and face-to-face translation rest on: the resumable session (ResumableTranslationClient
 * with its AudioUplinkClient, PCM and Opus frames) against the backend replacement's
 * streaming-recognize socket, the recognition / translation events the screens parse, and the
 * text translation endpoint.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TranslationSessionTest {
    private lateinit var backend: Backend
    private lateinit var scope: CoroutineScope
    private lateinit var token: String
    private var uid = 0L

    @Before
    fun setUp() {
        backend = Backend().start()
        ApiConfig.baseUrl = backend.url
        val user = StubUser(backend.state.nextId(), "tina@example.org", "secret-1")
        backend.state.users[user.id] = user
        uid = user.id
        token = backend.state.newSession(user, "Robolectric", "15").token
        TokenManager.init(ApplicationProvider.getApplicationContext<Application>())
        TokenManager.saveToken(token)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    @After
    fun tearDown() {
        scope.cancel()
        runCatching { backend.shutdown() }
    }

    /** [words] stretches of a tone with silence between them, 20 ms per chunk. */
    private fun speech(words: Int, hz: Double = 440.0): List<ShortArray> {
        val chunks = mutableListOf<ShortArray>()
        var n = 0
        repeat(words) {
            repeat(20) { chunks += ShortArray(320) { k -> (8000 * sin(2 * PI * hz * (n * 320 + k) / 16000.0)).toInt().toShort() }; n++ }
            repeat(10) { chunks += ShortArray(320); n++ }
        }
        return chunks
    }

    private fun session(
        events: MutableList<String>,
        streams: List<ResumableTranslationClient.StreamConfig>,
        action: String,
    ): ResumableTranslationClient {
        val holder = AtomicReference<ResumableTranslationClient?>(null)
        val url = buildStreamingUrl(ApiConfig.WS_URL, uid.toString(), token)
        return ResumableTranslationClient(
            scope,
            ResumableTranslationClient.Options(
                connect = { abort -> openAuthenticatedTranslationSocket(url, OkHttpClient(), abort, holder) },
                streams = streams,
                businessAction = action,
                automaticCodec = false,
                onEvent = { raw -> events += raw },
                eventDispatcher = Dispatchers.Default,
            ),
        ).also { holder.set(it) }
    }

    @Test
    fun spokenAudioComesBackRecognisedAndTranslated() = runBlocking {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val client = session(
            events,
            listOf(ResumableTranslationClient.StreamConfig(1, "en-US", "en-US", "cmn-Hans-CN")),
            AudioUplinkMessages.ACTION_SINGLE,
        )
        withTimeout(10_000) { client.start() }
        assertEquals(ResumableTranslationClient.State.READY, client.state.value)
        for (chunk in speech(3)) {
            client.pushPcm(chunk)
            delay(2)
        }
        withTimeout(20_000) { client.finish() }
        assertEquals(ResumableTranslationClient.State.ENDED, client.state.value)

        val parsed = events.mapNotNull { parseTranslationWsEvent(it) }
        val final = parsed.filterIsInstance<TranslationWsEvent.Transcript>().first { it.isFinal }
        val words = final.text.split(" ")
        assertEquals(3, words.size)
        val update = parsed.filterIsInstance<TranslationWsEvent.TranslationUpdate>().single()
        assertEquals(final.segmentId, update.segmentId)
        assertEquals("[cmn-Hans-CN] " + words.joinToString(" ") { it.reversed() }, update.translatedText)

        val history = backend.state.area("translation") { TranslationState() }.histories.single()
        assertEquals(uid, history.uid)
        assertEquals(final.text, history.sourceText)
        assertTrue(history.finished)
    }

    @Test
    fun opusFramesAreDecoded() = runBlocking {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val client = session(
            events,
            listOf(ResumableTranslationClient.StreamConfig(1, "ja-JP", "ja-JP", "en-US")),
            AudioUplinkMessages.ACTION_SINGLE,
        )
        withTimeout(10_000) { client.start() }
        withTimeout(10_000) { client.uplink(1)!!.setCodec(AudioUplinkCodec.OPUS) }
        assertEquals(AudioUplinkCodec.OPUS, client.uplink(1)!!.codecState.value)
        for (chunk in speech(2)) {
            client.pushPcm(chunk)
            delay(2)
        }
        withTimeout(20_000) { client.finish() }

        val finals = events.mapNotNull { parseTranslationWsEvent(it) }
            .filterIsInstance<TranslationWsEvent.Transcript>().filter { it.isFinal }
        assertEquals(2, finals.single().text.split(" ").size)
    }

    @Test
    fun silenceGivesNoWordsAndTwoStreamsKeepTheirLanguages() = runBlocking {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val client = session(events, emptyList(), AudioUplinkMessages.ACTION_MULTI)
        withTimeout(10_000) { client.start() }
        withTimeout(10_000) { client.ensureStream(1, "ja-JP", "ja-JP", "en-US") }
        repeat(50) { client.pushPcm(ShortArray(320), 1) }
        withTimeout(10_000) { client.ensureStream(2, "en-US", "en-US", "ja-JP") }
        for (chunk in speech(1, 1200.0)) {
            client.pushPcm(chunk, 2)
            delay(2)
        }
        withTimeout(20_000) { client.finish() }

        val parsed = events.mapNotNull { parseTranslationWsEvent(it) }
        assertTrue(parsed.filterIsInstance<TranslationWsEvent.Transcript>().none { it.streamIndex == 1 })
        val update = parsed.filterIsInstance<TranslationWsEvent.TranslationUpdate>().single()
        assertEquals(2, update.streamIndex)
        assertTrue(update.translatedText.startsWith("[ja-JP] "))
    }

    @Test
    fun translateEndpointAnswersFromTheRequest() = runBlocking {
        val response = ApiProvider.service.translate(TranslateReq("hello world", "en-US", "ja-JP", uid.toString(), "dual"))
        assertEquals(200, response.code)
        assertEquals("[ja-JP] olleh dlrow", response.data.translated)
    }
}
