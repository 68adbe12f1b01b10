/*
 * Tests of the assistant page, sending questions and changing its settings through ChatApp. They
 * read results from the backend replacement's recorded requests and chat state, and from the app's
 * AssistantPrefs. Screen waits, backend checks and preference reads are all polled with until
 * while the main looper's clock moves. A check reads its state only after such a wait has seen the
 * screen or request it depends on.
 */
package com.example.dymestyandroid.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.example.dymestyandroid.R
import com.example.dymestyandroid.storage.AssistantPrefs
import com.rennorio.stubs.backend.chat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
    /**
     * A getter, so each read returns the backend's current chat area and not a copy taken when the
     * test started.
     */
    private val chat get() = app.backend.backend.state.chat()

    /** The assistant page with the keyboard composer shown. */
    private fun openTypedAssistant() {
        app.openAssistant()
        // The page first shows the voice composer, and the keyboard composer appears only after
        // this button is tapped.
        app.waitDesc(app.str(R.string.ai_chat_voice_switch_to_keyboard))
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_voice_switch_to_keyboard)))
    }

    /** Types [question], sends it and waits for the assistant's answer to it. */
    private fun send(question: String) {
        app.compose.onNode(hasSetTextAction()).performTextInput(question)
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_send)))
        // The backend replacement's answer contains `About "<question>"`, so a substring match on
        // it shows the reply for this exact question.
        app.waitText("About \"$question\"", substring = true)
    }

    @Test
    fun answersATypedQuestion() {
        openTypedAssistant()
        send("Plan my week")
        // single() fails if sending made more than one session; the roles must be the user's
        // question followed by one answer.
        assertEquals(listOf("user", "assistant"), chat.sessions.values.single().messages.map { it.role })
        // The answer is read aloud through the streaming speech socket.
        app.until("speech") { app.backend.backend.requests.any { it.path!!.startsWith("/api/text-to-speech/auto-stream-input") } }
    }

    @Test
    fun aNewChatSendsIntoANewConversation() {
        openTypedAssistant()
        send("Plan my week")
        // After a new chat, the test waits for a text field to reappear before typing, because the
        // field may not exist yet.
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.assistant_new_chat_cd)))
        app.until("composer") { app.compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        send("Book a room")
        // Two sessions means the second question went into a new conversation and was not appended
        // to the first.
        assertEquals(2, chat.sessions.size)
    }

    @Test
    fun aQuickPromptAsksItsQuestion() {
        app.openAssistant()
        app.waitText("What are my meeting to-dos?")
        app.tap(app.compose.onNodeWithText("What are my meeting to-dos?"))
        // The prompt's own text is sent as the question, so the reply names it.
        app.waitText("About \"What are my meeting to-dos?\"", substring = true)
    }

    @Test
    fun settingsStoreTheOpenModeAndTheVoiceAccent() {
        app.openAssistant()
        app.openHistory()
        app.waitDesc(app.str(R.string.content_desc_settings))
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.content_desc_settings)))
        app.waitText(app.str(R.string.assistant_settings_title))
        app.tap(app.compose.onNodeWithText(app.str(R.string.assistant_default_open_mode)))
        app.waitText(app.str(R.string.assistant_open_mode_new_session))
        app.tap(app.compose.onNodeWithText(app.str(R.string.assistant_open_mode_new_session)))
        // The stored mode is read inside until because the preference may be saved after the tap
        // returns.
        app.until("stored mode") { runBlocking { AssistantPrefs.getDefaultOpenMode(app.context) } == AssistantPrefs.OPEN_MODE_NEW_SESSION }
        // Back leaves the open-mode page and returns to the settings list that has the voice
        // entry.
        app.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.waitText(app.str(R.string.assistant_voice_settings))
        app.tap(app.compose.onNodeWithText(app.str(R.string.assistant_voice_settings)))
        app.waitText(app.str(R.string.assistant_voice_lang_fr))
        app.tap(app.compose.onNodeWithText(app.str(R.string.assistant_voice_lang_fr)))
        app.waitText(app.str(R.string.assistant_voice_locale_fr_ca))
        app.tap(app.compose.onNodeWithText(app.str(R.string.assistant_voice_locale_fr_ca)))
        app.until("saved accent") {
            // The body is read from a clone, so the recorded request's buffer is not used up by
            // this check.
            app.backend.backend.requests.any { it.path == "/api/user/personal-config/save" && "fr-CA" in it.body.clone().readUtf8() }
        }
        // The local overrides are a map from language to accent, so choosing fr-CA is stored under
        // "fr".
        assertEquals("fr-CA", runBlocking { AssistantPrefs.getVoiceLocaleOverrides(app.context) }["fr"])
    }
}
