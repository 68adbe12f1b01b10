package com.example.dymestyandroid.account

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performTextReplacement
import com.rennorio.stubs.backend.StubUser
import com.example.dymestyandroid.storage.UserPrefs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.testing.BackendRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import android.content.Context
import com.example.dymestyandroid.api.TokenManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.time.Duration

/**
 * MainActivity over the backend replacement; with [signedIn] a user is signed up and in before
 * the activity starts (profileCompleted as given), so the app opens on `main` (or `profile`).
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
class AccountApp(private val signedIn: Boolean = true, private val profileCompleted: Int = 1) : TestRule {
    val backend = BackendRule()
    // Effects and rememberCoroutineScope resume on the main thread (as on a device), not on the
    // OkHttp thread that answered (ui-test's default unconfined dispatcher).
    private val effects = StandardTestDispatcher()
    val compose = createAndroidComposeRule<MainActivity>(effects)
    lateinit var user: User
    private val signIn = object : ExternalResource() {
        override fun before() {
            // Robolectric's default network lacks INTERNET, which the app reads as offline.
            val cm = backend.context.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            // No framework credential service (Robolectric's would never answer): Credential Manager
            // then asks the manifest's provider, the Google sign-in stand-in.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            // preferencesDataStore keeps one store per process: the last test's user would stay.
            runBlocking { UserPrefs.clear(backend.context) }
            TokenManager.clearToken()
            if (signedIn) user = backend.signIn(profileCompleted = profileCompleted)
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(backend).around(signIn).around(compose).apply(base, description)

    val state get() = backend.backend.state
    val route: String? get() = NavControllerHolder.navController?.currentDestination?.route

    /** A registered account on the server that this device has not signed in with. */
    fun account(email: String = "bo@example.org", password: String = "secret-12", profileCompleted: Int = 1): StubUser =
        StubUser(state.nextId(), email, password, nickname = "bo", profileCompleted = profileCompleted).also { state.users[it.id] = it }

    /** Types [values] into the screen's text fields, in order ("" leaves a field as it is). */
    fun type(vararg values: String) {
        values.forEachIndexed { i, v -> if (v.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
        idle()
    }

    /** The user this device has stored (UserPrefs), or null when signed out. */
    fun storedUser() = runBlocking { UserPrefs.loadUser(compose.activity) }

    fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    fun idle() {
        effects.scheduler.runCurrent()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Waits (real time, as the app talks to the backend on its own threads) until [done]; the main
     * looper's clock moves on meanwhile, so the app's delay() on the main thread comes due.
     */
    fun until(timeout: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            effects.scheduler.advanceTimeBy(50)
            effects.scheduler.runCurrent()
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows: ${texts()}" }
            Thread.sleep(10)
        }
    }

    fun shows(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] is shown (substring). */
    fun await(text: String, timeout: Long = 10_000) = until(timeout) { shows(text) }

    fun awaitRoute(r: String, timeout: Long = 10_000) = until(timeout) { route == r }

    /** Clicks the first node showing [text]; the clock moves on first (noRippleClick debounces 500 ms of uptime). */
    fun click(text: String) {
        await(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.onAllNodesWithText(text, useUnmergedTree = false)[0].performClick()
        idle()
    }

    /** Clicks the first node described as [desc] (an icon). */
    fun clickDesc(desc: String) {
        until { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.onAllNodesWithContentDescription(desc)[0].performClick()
        idle()
    }

    fun longClick(text: String) {
        await(text)
        compose.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        idle()
    }

    /** Taps the main screen's bottom tab [i] (0..2; icons without labels over the middle 3/5 of the width). */
    fun tab(i: Int) {
        until { route == "main" }
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        val x = root.width * (0.2f + 0.6f * (2 * i + 1) / 6f)
        val icon = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > root.height * 0.8f && it.boundsInRoot.contains(Offset(x, it.boundsInRoot.center.y)) }
            .minBy { it.size.width * it.size.height }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.onRoot().performTouchInput { this.click(icon.boundsInRoot.center) }
        idle()
    }

    /** Taps [dx] px left of the middle of [text]'s start (an icon drawn there without a label). */
    fun clickLeftOf(text: String, dx: Float = 15f, substring: Boolean = true) {
        await(text)
        val b = compose.onAllNodesWithText(text, substring = substring)[0].fetchSemanticsNode().boundsInRoot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.onRoot().performTouchInput { this.click(Offset(b.left - dx, b.center.y)) }
        idle()
    }

    fun texts(): List<String> = mutableListOf<String>().also {
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode(), it)
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] ${it.text}" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[image] $it" }
        node.children.forEach { collect(it, out) }
    }
}
