package com.example.dymestyandroid.voice

import com.example.dymestyandroid.ai.WebSocketManager
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceEventPipeline
import com.example.dymestyandroid.ai.realtime.VoiceAudioPolicy
import com.example.dymestyandroid.config.ApiConfig
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the call's start rests on, where the backend's answers would not tell a fault. */
class VoiceRulesTest {
    @Test
    fun createFailuresAreToldApart() {
        // Busy shows the busy dialog; a 409 audio-policy version conflict is not busy.
        assertTrue(VoiceAudioPolicy.isVoiceCreateHttpConflict("voice session create failed (409) channel is busy"))
        assertFalse(VoiceAudioPolicy.isVoiceCreateHttpConflict("voice session create failed (409) audio_policy_version_conflict"))
        // Only an explicit refusal of policy v2 (403/501) retries with v1; a conflict does not.
        assertTrue(VoiceAudioPolicy.shouldFallbackToV1(403, "AUDIO_POLICY_V2_DISABLED"))
        assertFalse(VoiceAudioPolicy.shouldFallbackToV1(409, "audio_policy_version_conflict"))
        assertFalse(VoiceAudioPolicy.shouldFallbackToV1(500, "unsupported_audio_policy_version"))
    }

    @Test
    fun aReplayedDiagnosticMovesTheControlCursorOn() {
        val pipeline = RealtimeVoiceEventPipeline()
        pipeline.setSeqMode(RealtimeVoiceEventPipeline.SeqMode.Control)
        fun event(seq: Long, type: String) = JSONObject().put("generation", 1).put("eventSeq", seq).put("type", type)
        // Diagnostic 2 arrives before event 1 and is buffered; the snapshot then clears the buffer.
        pipeline.ingest(event(2, "tts_connected"))
        pipeline.applySnapshot(generation = 1, lastEventSeq = 0)

        // The replay sends 1 and 2 again, so 3 is delivered.
        pipeline.ingest(event(1, "user_transcript"))
        pipeline.ingest(event(2, "tts_connected"))
        val third = pipeline.ingest(event(3, "user_transcript"))

        assertEquals(1, third.delivered.size)
        assertEquals(3L, pipeline.lastAppliedSeq())
    }

    /**
     * The assistant conversation's socket ([WebSocketManager]) against a local server that takes
     * [connections] sockets, answers each one's close and initializes the conversation; [block]
     * gets the manager and the frames each socket received ("closed" once it closed).
     */
    private fun withConversationServer(connections: Int, block: (WebSocketManager, List<LinkedBlockingQueue<String>>) -> Unit) {
        val received = List(connections) { LinkedBlockingQueue<String>() }
        val closed = CountDownLatch(connections)
        val server = MockWebServer()
        received.forEach { frames ->
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames.add(text)
                    if (JSONObject(text).optString("action") == "conversation_start") {
                        webSocket.send("""{"action":"ok","data":{"type":"conversation_initiation_metadata","conversation_initiation_metadata_event":{"conversation_id":"c1"}}}""")
                    }
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, null)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    frames.add("closed")
                    closed.countDown()
                }
            }))
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val defaultBaseUrl = ApiConfig.baseUrl
        Dispatchers.setMain(Dispatchers.Unconfined)
        val manager = WebSocketManager()
        try {
            ApiConfig.baseUrl = "http://127.0.0.1:${server.port}"
            block(manager, received)
        } finally {
            // The sockets' last callbacks run on the test's main dispatcher before it is reset.
            manager.disconnect()
            closed.await(5, TimeUnit.SECONDS)
            Thread.sleep(200)
            ApiConfig.baseUrl = defaultBaseUrl
            Dispatchers.resetMain()
            runCatching { server.shutdown() }
        }
    }

    /** The next frame of [frames] whose action is not a heartbeat. */
    private fun nextAction(frames: LinkedBlockingQueue<String>): JSONObject {
        while (true) {
            val frame = JSONObject(checkNotNull(frames.poll(10, TimeUnit.SECONDS)) { "no frame" })
            if (frame.optString("action") != "heartbeat") return frame
        }
    }

    @Test
    fun aConversationSendsTheUsersAudioAndTextAsConversationMessages() = withConversationServer(1) { manager, received ->
        manager.connect("7")
        assertEquals("conversation_start", nextAction(received[0]).getString("action"))
        val deadline = System.currentTimeMillis() + 10_000
        while (!manager.isConversationInitialized()) {
            check(System.currentTimeMillis() < deadline) { "not initialized" }
            Thread.sleep(20)
        }

        manager.sendAudio("AAAA")
        manager.sendText("hello")
        val audio = nextAction(received[0])
        val text = nextAction(received[0])
        assertEquals("conversation" to "AAAA", audio.getString("action") to audio.getJSONObject("data").getString("audio"))
        assertEquals("conversation" to "hello", text.getString("action") to text.getJSONObject("data").getString("text"))
    }

    @Test
    fun aReconnectKeepsTheNewSocketWhenTheOldOneClosesLate() = withConversationServer(2) { manager, received ->
        manager.connect("7")
        nextAction(received[0])
        manager.connect("7")
        nextAction(received[1])
        // The old socket's close arrives after the new one opened.
        while (received[0].poll(10, TimeUnit.SECONDS).let { it != null && it != "closed" }) Unit
        Thread.sleep(300)

        assertTrue(manager.isConnected())
        manager.sendAudio("AAAA")
        assertEquals("AAAA", nextAction(received[1]).getJSONObject("data").getString("audio"))
    }
}
