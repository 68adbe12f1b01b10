/*
 * Tests of the assistant's conversation history, run through ChatApp: each test opens the
 * assistant page, writes conversations straight into the backend replacement's chat state, then
 * opens the history and acts on it by tapping. Conversations are seeded only after openAssistant,
 * because seedConversation reads the user that launch signs in. Every wait moves the main looper's
 * clock and fails with the screen's texts.
 */
package com.example.dymestyandroid.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.dymestyandroid.R
import com.rennorio.stubs.backend.chat
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The assistant's conversation history: listed, resumed, deleted and searched. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AssistantHistoryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own ChatApp, backend and
     * activity.
     */
    private val app = ChatApp()
    /**
     * The chain starts the backend first and stops it last; ChatApp's cleanup runs between the
     * two.
     */
    @get:Rule val rules: TestRule = app.rules

    @Test
    fun resumesAConversationFromTheHistory() {
        app.openAssistant()
        app.seedConversation("cs_trip", "Trip to Lisbon", "Book a hotel", "A hotel near the river is booked.")
        app.openHistory()
        app.waitText("Trip to Lisbon")
        // The resumed page shows both the answer and the question, so both seeded messages were
        // loaded.
        app.tap(app.compose.onNodeWithText("Trip to Lisbon"))
        app.waitText("A hotel near the river is booked.")
        app.waitText("Book a hotel")
    }

    @Test
    fun deletesTheSelectedConversation() {
        app.openAssistant()
        app.seedConversation("cs_trip", "Trip to Lisbon", "Book a hotel", "Booked.")
        app.seedConversation("cs_budget", "Budget review", "Sum the costs", "Done.")
        app.openHistory()
        app.waitText("Budget review")
        // The edit action puts the list into selection mode, so the next tap selects the
        // conversation and does not open it.
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_session_edit)))
        app.tap(app.compose.onNodeWithText("Trip to Lisbon"))
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.app_delete)))
        app.tap(app.compose.onNodeWithText(app.str(R.string.common_confirm)))
        // The backend check must leave exactly {cs_budget}, so deleting both conversations, or
        // neither, fails.
        app.until("backend") { app.backend.backend.state.chat().sessions.keys == setOf("cs_budget") }
        app.until("list") { app.compose.onAllNodesWithText("Trip to Lisbon", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    /** The history's search entry opens the search page. */
    @Test
    fun searchFindsAMessageAndOpensItsConversation() {
        app.openAssistant()
        app.seedConversation("cs_trip", "Trip to Lisbon", "Book a hotel", "A hotel near the river is booked.")
        app.openHistory()
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.common_search)))
        app.waitText(app.str(R.string.ai_history_search_placeholder))
        // "river" occurs only in the seeded answer, so the hit has to come from message text and
        // not from the title.
        app.compose.onNode(hasSetTextAction()).performTextInput("river")
        // The hit's group is titled by its conversation; tapping it opens the hit in the assistant.
        app.waitText("Trip to Lisbon")
        app.tap(app.compose.onNodeWithText("Trip to Lisbon"))
        app.waitText("Book a hotel")
    }
}
