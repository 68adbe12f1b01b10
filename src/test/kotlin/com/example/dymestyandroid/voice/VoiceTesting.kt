package com.example.dymestyandroid.voice

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.stubs.backend.VoiceSession
import com.rennorio.stubs.backend.voice
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/**
 * Around the app (inside [BackendRule], outside the activity): before it opens, a signed-in user,
 * the microphone granted, a network with internet (a device has one; Robolectric's default network
 * lacks the capability) and a clock past the 500 ms the app's tap debounce counts from uptime 0.
 * After it closed: [endVoiceProcess].
 */
class SignedInWithMic(private val backend: BackendRule) : ExternalResource() {
    override fun before() {
        backend.signIn()
        val app = backend.context as Application
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        NetworkMonitor.refreshQuality(app)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    override fun after() = endVoiceProcess()
}

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

fun ComposeTestRule.waitDescription(description: String) = waitUntil(15_000) {
    onAllNodesWithContentDescription(description, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/** Home → "AI voice assistant" → (no glasses notice) → the call button. */
fun ComposeTestRule.pressCall() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    waitText(app.getString(R.string.home_ai_voice_assistant))
    onNodeWithText(app.getString(R.string.home_ai_voice_assistant)).performClick()
    onNodeWithText(app.getString(R.string.device_no_device_connected_button)).performClick()
    onNodeWithContentDescription("Call assistant").performClick()
}

/** [pressCall]; waits until joined (the agent's greeting shown, the hang-up button there). */
fun ComposeTestRule.startCall() {
    pressCall()
    waitText("Hi, I'm your voice assistant. How can I help?")
    waitDescription("ai_record_stop")
}

/** Waits on the main looper (the app's session work runs there) until [condition] holds. */
fun awaitMain(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Ends what a test left of a voice session (while the backend still runs) and drops the
 * process-wide voice state, so the next test starts as a new process of the app would.
 */
fun endVoiceProcess() {
    RealtimeVoiceSessionManager.peekInstance()?.let { manager ->
        manager.endAsync("test_end")
        awaitMain("voice session released") { !manager.needsSessionCleanup() && !manager.endingInFlight.get() }
    }
    RealtimeVoiceSessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AiChatVoiceContinuityHandoff.clear()
}

/** The user's newest voice session at the backend replacement. */
fun BackendRule.lastVoiceSession(): VoiceSession? =
    synchronized(backend.state) { backend.state.voice().sessions.values.lastOrNull() }
