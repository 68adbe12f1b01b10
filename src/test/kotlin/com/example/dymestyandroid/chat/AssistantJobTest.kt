package com.example.dymestyandroid.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.dymestyandroid.R
import com.rennorio.stubs.backend.chat
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The intelligent assistant page (`intelligentAssistant`), opened from the home card. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AssistantJobTest {
    private val app = ChatApp()
    @get:Rule val rules: TestRule = app.rules
    private val sessions get() = app.backend.backend.state.chat().sessions.values

    private fun openAssistant() {
        app.launch()
        app.waitText(app.str(R.string.home_ai_voice_assistant))
        app.tap(app.compose.onNodeWithText(app.str(R.string.home_ai_voice_assistant)))
        // Without glasses the page first says so.
        app.waitText(app.str(R.string.device_no_device_connected_button))
        app.tap(app.compose.onNodeWithText(app.str(R.string.device_no_device_connected_button)))
    }

    @Test
    fun answersATypedQuestion() {
        openAssistant()
        try {
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_voice_switch_to_keyboard)))
        app.compose.onNode(hasSetTextAction()).performTextInput("Plan my week")
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_send)))
        app.waitText("About \"Plan my week\"", substring = true)
        } finally { println(app.texts()); println(app.backend.backend.requests.map { it.path }) }
    }

    @Test
    fun attachesARecording() {
        app.launch()
        app.seedRecording("Budget meeting")
        app.waitText(app.str(R.string.home_ai_voice_assistant))
        app.tap(app.compose.onNodeWithText(app.str(R.string.home_ai_voice_assistant)))
        app.waitText(app.str(R.string.device_no_device_connected_button))
        app.tap(app.compose.onNodeWithText(app.str(R.string.device_no_device_connected_button)))
        try {
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.assistant_attachment_add_file)))
        app.tap(app.compose.onNodeWithText(app.str(R.string.record_list)))
        Thread.sleep(3000); app.compose.waitForIdle()
        println("PICKER " + app.texts())
        } finally { println(app.texts()); println(app.backend.backend.requests.map { it.path }) }
    }
}
