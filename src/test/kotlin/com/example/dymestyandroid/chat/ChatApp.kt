package com.example.dymestyandroid.chat

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.data.aichat.AiChatSessionDatabase
import com.example.dymestyandroid.data.aihistory.AiHistoryDatabase
import com.example.dymestyandroid.data.conversation.ConversationDatabase
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.R
import com.rennorio.stubs.backend.ChatMessage
import com.rennorio.stubs.backend.ChatSession
import com.rennorio.stubs.backend.chat
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/**
 * The chat area's start: the backend replacement, a signed-in user and MainActivity launched on
 * `main`, then the page of a given route opened through the app's NavController.
 */
class ChatApp {
    val backend = BackendRule()
    /**
     * The v1 rule's default clock dispatcher is unconfined: a LaunchedEffect resuming after an IO
     * hop would run on that worker and touch layout state off the main thread. A standard test
     * dispatcher queues it for the main clock, as the app's main thread does.
     */
    @OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
    val compose: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())
    lateinit var user: User
    lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A test is a new process: closing the activity lets the app drop its NavController (kept in a
     * static), the Room singletons of the area, still open on the last test's files, are let go,
     * and so is the shared AndroidViewModelFactory, which keeps the first test's Application.
     */
    private val closer = object : ExternalResource() {
        override fun after() {
            if (::scenario.isInitialized) scenario.close()
            listOf(AiChatSessionDatabase::class.java, AiHistoryDatabase::class.java, ConversationDatabase::class.java).forEach {
                it.getDeclaredField("INSTANCE").apply { isAccessible = true; (get(null) as? RoomDatabase)?.close(); set(null, null) }
            }
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true; set(null, null) }
        }
    }
    val rules: TestRule = RuleChain.outerRule(backend).around(closer).around(compose)

    val context get() = backend.context
    fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    fun launch(route: String? = null) {
        user = backend.signIn()
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        if (route == null) return
        until("the home page") { NavControllerHolder.navController?.currentDestination?.route == "main" }
        scenario.onActivity { NavControllerHolder.navController!!.navigate(route) }
    }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) = until("text '$text'", timeout) {
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitDesc(desc: String, timeout: Long = 15_000) = until("image '$desc'", timeout) {
        compose.onAllNodesWithContentDescription(desc, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the assistant page from the home card; without glasses the page first says so. */
    fun openAssistant() {
        launch()
        waitText(str(R.string.home_ai_voice_assistant))
        tap(compose.onNodeWithText(str(R.string.home_ai_voice_assistant)))
        waitText(str(R.string.device_no_device_connected_message))
        // The home page has a button of the same text under the dialog.
        tap(compose.onAllNodesWithText(str(R.string.device_no_device_connected_button)).onLast())
        waitDesc(str(R.string.assistant_conversation_history_title))
    }

    fun openHistory() = tap(compose.onNodeWithContentDescription(str(R.string.assistant_conversation_history_title)))

    /** A chat the user had earlier, as the backend keeps it. */
    fun seedConversation(id: String, title: String, question: String, answer: String) {
        val s = ChatSession(id, user.id, "recording", 0L, emptyList())
        s.title = title
        val n = backend.backend.state.nextId()
        s.messages += ChatMessage(n, "user", question)
        s.messages += ChatMessage(n + 1000, "assistant", answer)
        synchronized(backend.backend.state) { backend.backend.state.chat().sessions[id] = s }
    }

    /**
     * Taps like a user: the app drops a tap that follows another within 500 ms of SystemClock
     * uptime (UiUtil.noRippleClick), and Robolectric's clock stands still unless it is moved.
     */
    fun tap(node: SemanticsNodeInteraction) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        node.performClick()
    }

    /**
     * Waits for [what] while the main looper's clock moves on (the app's delayed main-thread work
     * runs only then); on a timeout the error names [label] and lists what the screen shows.
     */
    fun until(label: String = "condition", timeout: Long = 15_000, what: () -> Boolean) {
        try {
            compose.waitUntil(timeout) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                what()
            }
        } catch (e: Throwable) {
            throw AssertionError("waited for $label; screen shows ${runCatching { texts() }.getOrNull()}; requests " + backend.backend.requests.map { it.path }, e)
        }
    }

    /** Every text on screen, for a failing wait's message. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] ${it.text}" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[image] $it" }
            n.children.forEach { walk(it) }
        }
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let(::walk)
        return out
    }
}
