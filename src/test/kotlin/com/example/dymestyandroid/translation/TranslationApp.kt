package com.example.dymestyandroid.translation

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.stubs.backend.TranslationState
import java.time.Duration
import java.util.Collections
import kotlin.math.PI
import kotlin.math.sin
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

/** [words] stretches of a tone with a pause after each, 20 ms per chunk of 16 kHz PCM. */
fun speech(words: Int, hz: Double = 440.0): ShortArray {
    val out = ShortArray(words * 30 * 320)
    for (w in 0 until words) for (k in 0 until 20 * 320) {
        val n = w * 30 * 320 + k
        out[n] = (8000 * sin(2 * PI * hz * n / 16000.0)).toInt().toShort()
    }
    return out
}

/**
 * A microphone that hears [words] words, then silence, at about real-time pace. Like a device's, a
 * read returns as soon as the app stops the recorder.
 */
class Microphone {
    @Volatile private var pcm = ShortArray(0)
    @Volatile private var pos = 0

    fun say(words: Int) { pcm = speech(words); pos = 0 }
    /** One unbroken tone of [ms]: speech that goes on without a pause. */
    fun hum(ms: Int) { pcm = ShortArray(ms * 16) { n -> (8000 * sin(2 * PI * 440.0 * n / 16000.0)).toInt().toShort() }; pos = 0 }

    fun source(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            val end = System.nanoTime() + size * 62_500L
            while (System.nanoTime() < end && record.recordingState == AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(2)
            for (i in 0 until size) a[offset + i] = if (pos < pcm.size) pcm[pos++] else 0
            return size
        }
    }
}

/**
 * The app from MainActivity, signed in through the backend replacement, with the microphone
 * granted and fed by [mic], the network up, and what the app plays through AudioTrack counted in
 * [playedBytes].
 */
class TranslationApp : TestRule {
    val backend = BackendRule()
    val compose = createAndroidComposeRule<MainActivity>()
    val mic = Microphone()
    /** The glasses' microphone, which the app records through Bluetooth SCO (VOICE_COMMUNICATION). */
    val glassesMic = Microphone()
    val playedBytes = Collections.synchronizedList(mutableListOf<Int>())
    private val played = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, bytes: ByteArray, _ -> playedBytes += bytes.size }
    private val setUp = object : ExternalResource() {
        override fun before() {
            shadowOf(backend.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowSettings.setCanDrawOverlays(true)
            ShadowAudioRecord.setSourceProvider { r -> (if (r.audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION) glassesMic else mic).source(r) }
            ShadowAudioTrack.addAudioDataListener(played)
            network(true)
            backend.signIn()
        }
        override fun after() = ShadowAudioTrack.removeAudioDataListener(played)
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(backend).around(setUp).around(compose).apply(base, description)

    val state get() = backend.backend.state
    val translation get() = state.area("translation") { TranslationState() }
    val route: String? get() = NavControllerHolder.navController?.currentDestination?.route
    fun text(id: Int): String = compose.activity.getString(id)

    /** The device's default network comes (with internet) or goes, as the system reports it. */
    fun network(up: Boolean) {
        val cm = backend.context.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        if (up) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onCapabilitiesChanged(net!!, caps) else it.onLost(net!!) }
    }

    /** The texts the app asked the backend to speak. */
    fun spoken(): List<String> = synchronized(backend.backend.requests) {
        backend.backend.requests.filter { it.path == "/api/text-to-speech/auto/synthesize-stream" }
            .map { com.google.gson.JsonParser.parseString(it.body.clone().readUtf8()).asJsonObject["text"].asString }
    }

    /** Waits for [cond] while the main looper's clock moves on (the app's delayed main-thread work runs only then). */
    fun until(ms: Long = 15_000, cond: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        cond()
    }
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun showsImage(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text] once the main looper's clock has passed the app's click debounce. */
    fun click(text: String) {
        until { shows(text) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.onNodeWithText(text).performClick()
    }

    /** From the home tab to a feature card's page. */
    fun open(cardText: Int, route: String) {
        until { this.route == "main" }
        click(text(cardText))
        until { this.route == route }
    }
}
