package com.example.dymestyandroid.detail

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.testing.BackendRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rennorio.stubs.backend.RecordingFile
import com.rennorio.stubs.backend.RecordingState
import com.rennorio.stubs.backend.SpeechSegment
import com.rennorio.stubs.backend.StoredAudio
import com.rennorio.stubs.backend.recordings
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlin.math.PI
import kotlin.math.sin

/**
 * The detail jobs' start: a signed-in user whose cloud holds one recording (the backend
 * replacement's stored audio and transcript), the app from MainActivity.
 */
abstract class DetailFixture {
    protected val backend = BackendRule()
    protected lateinit var user: User
    private val signedIn = object : ExternalResource() {
        override fun before() {
            user = backend.signIn()
            // The phone is online (Robolectric's network has no INTERNET capability).
            val cm = backend.context.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(signedIn).around(compose)

    protected fun nav() = checkNotNull(NavControllerHolder.navController)
    protected fun waitRoute(prefix: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { NavControllerHolder.navController?.currentDestination?.route?.startsWith(prefix) == true }
    protected fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    /** Puts a 4-second WAV recording with [lines] as its finished transcript into the user's cloud. */
    protected fun cloudRecording(name: String, vararg lines: String): RecordingFile {
        val st = backend.backend.state
        val rec = st.recordings()
        val id = st.nextId()
        val key = "recordings/${user.id}/$id/$name.wav"
        rec.objects[key] = StoredAudio(key, user.id, "$name.wav", 4, 1, "sig$id", Instant.now().plusSeconds(3600))
            .apply { bytes = wav(4); contentType = "audio/wav" }
        val f = RecordingFile(st.nextId(), user.id, "op_$id", "$name.wav", key, "Default", 4, 1, "en")
        f.segments = lines.mapIndexed { i, t -> SpeechSegment(i.toDouble(), i + 1.0, "Speaker 1", t) }
        f.transcript = f.segments.joinToString("\n") { "${it.speakerId}: ${it.text}" }
        f.transcribeStatus = "done"
        rec.files[f.operationId] = f
        return f
    }

    /** Opens [f] as a user does: the Recordings tab, its folder, the recording (the app syncs it from the cloud). */
    protected fun openRecording(f: RecordingFile, firstLine: String) {
        waitRoute("main")
        compose.runOnUiThread { nav().getBackStackEntry("main").savedStateHandle["switch_tab"] = 1 }
        waitText(RecordingState.DEFAULT_FOLDER)
        compose.waitForIdle()
        compose.onNodeWithText(RecordingState.DEFAULT_FOLDER).performClick()
        waitRoute("folderRecordings")
        val title = f.filename.substringBeforeLast('.')
        waitText(title)
        compose.waitForIdle()
        compose.onNodeWithText(title).performClick()
        waitRoute("recordDetail/{id}?")
        waitText(firstLine, 15_000)
    }

    protected fun waitText(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    protected fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] ${it.text}" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[image] $it" }
            n.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    private fun wav(seconds: Int): ByteArray {
        val rate = 16000
        val pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate * seconds) pcm.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        val out = ByteArrayOutputStream()
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.capacity())
        out.write(h.array()); out.write(pcm.array())
        return out.toByteArray()
    }
}
