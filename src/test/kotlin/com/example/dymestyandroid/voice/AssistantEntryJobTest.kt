package com.example.dymestyandroid.voice

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.ai.realtime.PendingVoiceSessionStore
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.assistant.AssistFallbackActivity
import com.example.dymestyandroid.assistant.RennorioVoiceInteractionSessionService
import com.example.dymestyandroid.testing.BackendRule
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The ways into the assistant from outside a page: the system assist gesture (and its alias, switched
 * in settings), a deep link, the next app start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class AssistantEntryJobTest {
    private val backend = BackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(SignedInWithMic(backend)).around(compose)

    private val app get() = backend.context as Application

    @Test
    fun assistGestureOpensTheOverlayThatStartsAConversation() {
        // The system binds the session service and shows a new session on the assist gesture.
        val service = Robolectric.setupService(RennorioVoiceInteractionSessionService::class.java)
        val session = service.onNewSession(null)
        shadowOf(session).create()
        session.onShow(null, 0)
        val overlay = checkNotNull(shadowOf(app).nextStartedActivity)
        assertEquals(AssistFallbackActivity::class.java.name, overlay.component?.className)

        ActivityScenario.launch<AssistFallbackActivity>(overlay).use {
            compose.waitText("Hi, I'm your voice assistant. How can I help?")
            val voice = checkNotNull(backend.lastVoiceSession())
            awaitMain("control channel subscribed") { voice.socket != null }
            // The overlay's start joins once: a second join of the same channel is refused and ends the session.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertTrue(voice.active)
        }
    }

    @Test
    fun deepLinkOpensTheAssistantFeaturePage() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rennorio://assistant/intelligent")).setPackage(app.packageName)
        val target = checkNotNull(app.packageManager.resolveActivity(link, 0)).activityInfo
        assertEquals(MainActivity::class.java.name, target.name)

        ActivityScenario.launch<MainActivity>(link.setClassName(app, target.name)).use {
            compose.waitText("AI Voice Assistant")
            compose.onNodeWithText("Intelligent Assistant").performClick()
            compose.waitDescription("Call assistant")
        }
    }

    @Test
    fun sessionLeftOpenByAKilledCallIsEndedAtTheNextStart() {
        // A call created its session; the process died before the page could end it.
        val manager = RealtimeVoiceSessionManager.getInstance(app)
        manager.scope.launch { manager.preCreateSession(uid = "10001", webUUID = "agent", prepareOnly = true) }
        awaitMain("session created") { backend.lastVoiceSession() != null && PendingVoiceSessionStore.peek(app) != null }
        val voice = checkNotNull(backend.lastVoiceSession())

        (app as RennorioApplication).onCreate()
        // Ended at the backend, then the stored entry is cleared.
        awaitMain("pending session ended and cleared") { !voice.active && PendingVoiceSessionStore.peek(app) == null }
        assertEquals("page_closed", voice.endReason)
    }

    @Test
    fun settingsSwitchTheAssistAliasToTheApp() {
        val assist = Intent(Intent.ACTION_ASSIST).setPackage(app.packageName)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitText(app.getString(R.string.home_ai_voice_assistant))
            // The profile tab is the third of the bottom bar's 44dp icon slots.
            val tabs = compose.onAllNodes(hasClickAction())
            tabs[tabs.fetchSemanticsNodes().withIndex().filter { it.value.size.width == 44 && it.value.size.height == 44 }.maxBy { it.value.boundsInRoot.left }.index].performClick()
            // The floating bottom bar covers the lower half of the Settings row: tap its top.
            compose.onNodeWithText(app.getString(R.string.profile_settings)).performTouchInput { click(percentOffset(0.5f, 0.2f)) }
            compose.waitText(app.getString(R.string.assistant_settings_title))
            // The stored choice (system default) is applied on entry: the assist gesture skips the app.
            awaitMain("alias off") { app.packageManager.resolveActivity(assist, 0) == null }

            compose.onNodeWithText(app.getString(R.string.assistant_settings_title)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.assistant_type_rennorio)).performClick()
            awaitMain("alias on") { app.packageManager.resolveActivity(assist, 0) != null }
            assertEquals(AssistFallbackActivity::class.java.name + "Alias", app.packageManager.resolveActivity(assist, 0)!!.activityInfo.name)
        }
    }
}
