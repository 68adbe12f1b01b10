/*
 * Tests the resumable translation session against a running backend replacement, without any UI.
 * setUp starts the backend, points ApiConfig at it, registers a user and a session token, and
 * stores the token in TokenManager. The session helper builds a ResumableTranslationClient whose
 * connect callback opens an authenticated socket and records it, so a test can cut the newest
 * socket. Tests push synthetic tone PCM and poll the raw events. They check final transcripts
 * after a dropped socket, and after the uplink codec changes to Opus.
 */
package com.example.dymestyandroid.network.audio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.api.TokenManager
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What live and face-to-face translation rest on: the resumable session (ResumableTranslationClient
 * with its AudioUplinkClient) against the backend replacement's streaming-recognize socket, when
 * the socket drops and when the uplink switches to Opus.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TranslationSessionTest {
    private lateinit var backend: Backend
    private lateinit var scope: CoroutineScope
    private lateinit var token: String
    private var uid = 0L
    /** The sockets the client opened, newest last. */
    private val sockets = Collections.synchronizedList(mutableListOf<WebSocket>())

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
        // A SupervisorJob keeps one failed child from cancelling the client's other coroutines;
        // tearDown cancels the whole scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    @After
    fun tearDown() {
        // The scope is cancelled first so the client stops before the backend shuts down; a
        // failing shutdown is ignored.
        scope.cancel()
        runCatching { backend.shutdown() }
    }

    /** [words] stretches of a tone with silence between them, in 20 ms chunks. */
    private fun speech(words: Int, hz: Double = 440.0): List<ShortArray> =
        com.example.dymestyandroid.translation.speech(words, hz).asList().chunked(320) { it.toShortArray() }

    private fun session(
        events: MutableList<String>,
        streams: List<ResumableTranslationClient.StreamConfig>,
        action: String,
    ): ResumableTranslationClient {
        // The holder is filled only after the client exists, so the socket opened in connect can
        // reach the client through it.
        val holder = AtomicReference<ResumableTranslationClient?>(null)
        val url = buildStreamingUrl(ApiConfig.WS_URL, uid.toString(), token)
        return ResumableTranslationClient(
            scope,
            ResumableTranslationClient.Options(
                connect = { abort -> openAuthenticatedTranslationSocket(url, OkHttpClient(), abort, holder).also { sockets += it } },
                streams = streams,
                businessAction = action,
                automaticCodec = false,
                onEvent = { raw -> events += raw },
                eventDispatcher = Dispatchers.Default,
            ),
        ).also { holder.set(it) }
    }

    @Test
    fun aDroppedSocketResumesTheSessionWithoutRepeatingEvents() = runBlocking {
        val events = Collections.synchronizedList(mutableListOf<String>())
        val client = session(
            events,
            listOf(ResumableTranslationClient.StreamConfig(1, "en-US", "en-US", "ja-JP")),
            AudioUplinkMessages.ACTION_SINGLE,
        )
        withTimeout(10_000) { client.start() }
        // A lambda, so each call parses all raw events received so far into the final transcripts.
        val finals = { events.mapNotNull { parseTranslationWsEvent(it) }.filterIsInstance<TranslationWsEvent.Transcript>().filter { it.isFinal } }
        // One word, then 40 silent chunks (800 ms) so the recognizer ends the utterance and sends
        // a final.
        for (chunk in speech(1) + List(40) { ShortArray(320) }) {
            client.pushPcm(chunk)
            delay(2)
        }
        withTimeout(10_000) { while (finals().isEmpty()) delay(50) }

        // The network drops the socket; the client reconnects, resumes the session and goes on.
        sockets.last().cancel()
        // The state must pass through RECONNECTING and then return to READY before more audio is
        // sent.
        withTimeout(10_000) { while (client.state.value != ResumableTranslationClient.State.RECONNECTING) delay(10) }
        withTimeout(15_000) { while (client.state.value != ResumableTranslationClient.State.READY) delay(50) }
        for (chunk in speech(2, 900.0)) {
            client.pushPcm(chunk)
            delay(2)
        }
        withTimeout(20_000) { client.finish() }

        // Word counts [1, 2] show the first final was not sent again after the resume, and the
        // second utterance still arrived.
        assertEquals(listOf(1, 2), finals().map { it.text.split(" ").size })
        // The backend kept one history for the whole session, and its source segments match the
        // finals, in order.
        val history = backend.state.area("translation") { TranslationState() }.histories.single()
        assertEquals(finals().map { it.text }, history.sourceSegments)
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
        // The codec is switched before any audio, so all the speech goes up as Opus frames.
        withTimeout(10_000) { client.uplink(1)!!.setCodec(AudioUplinkCodec.OPUS) }
        assertEquals(AudioUplinkCodec.OPUS, client.uplink(1)!!.codecState.value)
        for (chunk in speech(2)) {
            client.pushPcm(chunk)
            delay(2)
        }
        withTimeout(20_000) { client.finish() }

        val finals = events.mapNotNull { parseTranslationWsEvent(it) }
            .filterIsInstance<TranslationWsEvent.Transcript>().filter { it.isFinal }
        // Exactly one final with two words shows the Opus frames were decoded into recognised
        // speech.
        assertEquals(2, finals.single().text.split(" ").size)
    }
}
