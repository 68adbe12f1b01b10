/*
 * Drives the AI chat screens through ChatApp: a test launches a chat route carrying a business id
 * and type, then checks both the screen and the backend stub's chat sessions. send types into the
 * input, taps send and waits for an answer that quotes the question, so every later step starts
 * from a finished turn.
 */
package com.example.dymestyandroid.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.dymestyandroid.R
import com.rennorio.stubs.backend.chat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** AI chat (the `aiChat` routes): sending, the streamed answer, regenerate, the session list and a location question. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AiChatJobTest {
    private val app = ChatApp()
    @get:Rule val rules: TestRule = app.rules
    /**
     * A getter, so each read sees the stub's current sessions rather than a snapshot.
     */
    private val sessions get() = app.backend.backend.state.chat().sessions.values

    private fun send(text: String) {
        // An empty substring matches every node that has text, so the edit action is what picks
        // out the field, and onNode fails if more than one node qualifies.
        app.compose.onNode(hasSetTextAction() and hasText("", substring = true)).performTextInput(text)
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_send)))
        app.waitText("About \"$text\"", substring = true)
    }

    @Test
    fun aboutARecordingStreamsTheAnswerAndRegenerates() {
        // The route carries business id 42 and type recording, which are checked against the
        // stored session at the end.
        app.launch("aiChat/_/42/recording")
        app.waitText(app.str(R.string.ai_chat_quick_prompt_takeaways))
        send("What did we decide")
        // An answer naming recording #42 shows that the route's business id reached the backend.
        app.waitText("Based on recording #42", substring = true)
        app.compose.onNodeWithText("What did we decide", useUnmergedTree = true).assertExists()
        app.tap(app.compose.onNodeWithContentDescription("regenerate", useUnmergedTree = true))
        app.waitText("(answer version 2)", substring = true)
        val s = sessions.single()
        assertEquals(42L to "recording", s.businessId to s.chatType)
        // Still two messages after regenerating: the new answer took the old one's place instead
        // of adding a turn.
        assertEquals(listOf("user", "assistant"), s.messages.map { it.role })
    }

    @Test
    fun sessionsAreListedRenamedAndDeleted() {
        app.launch("aiChat/_/7/translation")
        app.waitText(app.str(R.string.ai_chat_quick_prompt_takeaways))
        send("First question")
        // New chat returns the screen to the quick prompts, so each question starts its own
        // session.
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_new)))
        app.waitText(app.str(R.string.ai_chat_quick_prompt_takeaways))
        send("Second question")
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_new)))
        app.waitText(app.str(R.string.ai_chat_quick_prompt_takeaways))
        send("Third question")
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_history)))
        app.waitText("First question")
        app.waitText("Second question")
        // Rename: a long press selects the row, the edit action opens the name dialog.
        app.compose.onNodeWithText("First question").performTouchInput { longClick() }
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.app_edit)))
        app.compose.onNode(hasSetTextAction() and hasText("First question")).performTextReplacement("Budget review")
        app.tap(app.compose.onNodeWithText(app.str(R.string.file_confirm)))
        // Waits on the backend before the screen, so the rename is known to have been saved.
        app.until("backend") { sessions.any { it.title == "Budget review" } }
        app.waitText("Budget review")
        // Delete the selected one, then select all and delete the rest.
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.app_delete)))
        app.tap(app.compose.onNodeWithText(app.str(R.string.file_confirm)))
        app.until("backend") { sessions.none { it.title == "Budget review" } }
        // A long press enters selection again, and All then selects every remaining session.
        app.compose.onNodeWithText("Second question").performTouchInput { longClick() }
        app.tap(app.compose.onNodeWithText(app.str(R.string.common_all)))
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.app_delete)))
        app.tap(app.compose.onNodeWithText(app.str(R.string.file_confirm)))
        app.until("backend") { sessions.none { it.messages.isNotEmpty() } }
    }

    @Test
    fun aLocationQuestionWithoutPermissionIsAnsweredWithoutIt() {
        app.launch("aiChat/_/42/recording")
        app.waitText(app.str(R.string.ai_chat_quick_prompt_takeaways))
        // A plain edit-action match, since the field is the only node here that takes text.
        app.compose.onNode(hasSetTextAction()).performTextInput("Weather nearby")
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_send)))
        // Robolectric grants no location permission: the app tells the server so, which answers without it.
        app.waitText("Your location is not available", substring = true)
        assertTrue("the waiting turn was resumed", app.backend.backend.state.chat().pending.isEmpty())
    }
}
