package com.example.dymestyandroid.voice

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.stubs.backend.userSays
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The agent's schedule card after a voice call: the call page leaves it out and hands it to the
 * chat, which places it on the conversation it reloads from the AI history (the call's turns).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class ScheduleCardHandoffTest {
    private val backend = BackendRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(SignedInWithMic(backend)).around(compose)

    @Test
    fun agentScheduleQueryCardIsHandedToTheChatAndOpensTheSchedulePage() {
        val app = backend.context as Application
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        compose.startCall()
        backend.backend.state.userSays("What's on my schedule?")
        compose.waitText("nothing scheduled", substring = true)
        compose.onNodeWithContentDescription("ai_record_stop").performClick()
        val title = app.getString(R.string.assistant_voice_schedule_query_title)
        compose.waitText(title)
        // Back on the chat without glasses, the no-device notice shows again over it.
        compose.onNodeWithText(app.getString(R.string.device_no_device_connected_button)).performClick()
        compose.onNodeWithText(title).performClick()
        awaitMain("schedule page") { NavControllerHolder.navController?.currentDestination?.route == "schedule" }
    }
}
