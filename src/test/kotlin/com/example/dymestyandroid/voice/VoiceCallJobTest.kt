package com.example.dymestyandroid.voice

import android.Manifest
import android.app.Application
import android.provider.Settings
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.service.VoiceSessionService
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.testing.DeviceCalendar
import com.rennorio.stubs.backend.userSays
import com.rennorio.stubs.backend.voice
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The realtime voice call from the assistant page (`assistant/call`): the session created on the
 * backend replacement, the RTC channel joined on the Agora stand-in, the control WebSocket to the
 * stand-in agent; and what rests on it (the agent's tool actions, token refresh, ends, a busy
 * channel, a refused microphone).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class VoiceCallJobTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters. The backend starts first and stops last. SignedInWithMic signs in, grants
     * the microphone and sets up a network before MainActivity launches. Its after step ends any
     * leftover voice state while the backend still answers.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(SignedInWithMic(backend)).around(compose)

    private val app get() = backend.context as Application
    private fun str(id: Int) = app.getString(id)
    private fun pressCall() = compose.pressCall()
    private fun startCall() = compose.startCall()

    @Test
    fun callTheAgentMuteTheMicAndHangUp() {
        startCall()
        val session = checkNotNull(backend.lastVoiceSession())
        // The socket and playbackReady are filled in by the backend replacement, so they are
        // polled rather than read once.
        awaitMain("control channel subscribed and playback ready") { session.socket != null && session.playbackReady }
        // The microphone is kept in a foreground service while the call runs.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == VoiceSessionService::class.java.name })

        // The mute has no separate state to check. It shows as the button's description flipping
        // to the mic-on label.
        compose.onNodeWithContentDescription(str(R.string.assistant_call_mic_off_cd)).performClick()
        compose.waitDescription(str(R.string.assistant_call_mic_on_cd))
        // The agent's voice can be muted only on the glasses.
        compose.onNodeWithContentDescription(str(R.string.assistant_call_unmute_cd)).performClick()
        // Without connected glasses, the unmute button only shows the device-required notice, and
        // confirming it dismisses the notice.
        compose.waitText(str(R.string.feature_requires_connected_device))
        compose.onNodeWithText(str(R.string.common_confirm)).performClick()

        compose.onNodeWithContentDescription("ai_record_stop").performClick()
        compose.waitDescription("Call assistant")
        // The page returns to the call button before the backend session ends, so the end is
        // awaited on its own.
        awaitMain("session ended") { !session.active }
        assertEquals("user_hangup", session.endReason)
    }

    @Test
    fun agentToolActionPutsAMeetingInTheCalendar() {
        val calendarId = DeviceCalendar.install(app)
        startCall()
        backend.backend.state.userSays("Add a meeting with Bob")
        compose.waitText("on your calendar", substring = true)
        awaitMain("calendar event") { eventTitles(calendarId).contains("meeting with Bob") }
        // single() requires exactly one workflow on the backend for this call.
        val workflow = synchronized(backend.backend.state) { backend.backend.state.voice().workflows.values.single() }
        // The workflow stays PENDING until the app reports the tool action's result.
        awaitMain("workflow acked") { workflow.status != "PENDING" }
        assertEquals("SUCCEEDED", workflow.status)
    }

    @Test
    fun agentToolActionOpensTheTranslationPage() {
        startCall()
        backend.backend.state.userSays("Please translate for me")
        awaitMain("translation page") { NavControllerHolder.navController?.currentDestination?.route == "translation" }
    }

    @Test
    fun rtcTokenIsRefreshedBeforeItExpiresAndARefusedRefreshEndsTheCall() {
        // The lifetime is 61 s, so a refresh is due at 61 − 60 = 1 s. That is raised to the 5 s
        // minimum, which the 6 s idle below passes.
        synchronized(backend.backend.state) { backend.backend.state.voice().tokenLifetimeSeconds = 61 }
        startCall()
        val session = checkNotNull(backend.lastVoiceSession())
        // This copy is kept for comparison, because a refresh replaces session.rtcToken at the
        // backend.
        val issued = session.rtcToken
        // Refreshes are due a minute before expiry, at least 5 s after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        awaitMain("token refreshed") { session.rtcToken != issued }
        // The hang-up button is still shown, so the call survived the refresh.
        compose.waitDescription("ai_record_stop")

        // The backend drops the session unannounced: the next refresh is refused and the call ends.
        synchronized(backend.backend.state) { session.status = "ENDED" }
        // Another 6 s passes the next due refresh, which the backend now refuses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitDescription("Call assistant")
    }

    @Test
    fun agentEndingTheCallClosesThePage() {
        startCall()
        val session = checkNotNull(backend.lastVoiceSession())
        backend.backend.state.userSays("Goodbye")
        compose.waitDescription("Call assistant")
        assertEquals("agent_end_call", session.endReason)
    }

    @Test
    fun busyChannelShowsTheRequestFailedDialogAndLeavesThePage() {
        // With busy set, the session create fails and no session record is kept.
        synchronized(backend.backend.state) { backend.backend.state.voice().busy = true }
        pressCall()
        compose.waitText(str(R.string.assistant_chat_channel_busy))
        compose.onNodeWithText(str(R.string.common_confirm)).performClick()
        compose.waitDescription("Call assistant")
        assertNull(backend.lastVoiceSession())
    }

    @Test
    fun deniedMicrophoneCreatesNoSessionAndOpensTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        pressCall()
        // The page asks for the microphone; refused, it sends the user to the app's settings.
        compose.waitUntil(15_000) {
            generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        }
        // single() checks that the microphone was the only permission asked for.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(backend.lastVoiceSession())
    }

    /**
     * Reads the titles of the calendar's events through the Calendar provider. The sequence stops
     * when the cursor has no next row, and use closes the cursor.
     */
    private fun eventTitles(calendarId: Long): List<String> =
        app.contentResolver.query(
            CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE),
            "${CalendarContract.Events.CALENDAR_ID} = ?", arrayOf(calendarId.toString()), null,
        )!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
