package com.example.dymestyandroid.detail

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.stubs.backend.TranslationHistory
import com.rennorio.stubs.backend.translationHistories
import java.time.Duration
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The detail jobs' start: a signed-in, online user; the app from MainActivity. */
abstract class DetailFixture {
    protected val backend = BackendRule()
    protected lateinit var user: User
    private val signedIn = object : ExternalResource() {
        override fun before() {
            user = backend.signIn()
            // The phone is online (Robolectric's network has no INTERNET capability).
            val cm = backend.context.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(signedIn).around(compose)

    protected fun nav() = checkNotNull(NavControllerHolder.navController)

    protected fun waitRoute(prefix: String, ms: Long = 10_000) =
        waitFor(ms) { NavControllerHolder.navController?.currentDestination?.route?.startsWith(prefix) == true }

    protected fun waitText(text: String, ms: Long = 10_000) =
        waitFor(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    protected fun str(id: Int) = compose.activity.getString(id)

    /** What the screen shows: texts, fields and image descriptions. */
    protected fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[image] $it" }
            n.children.forEach { walk(it) }
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    /** Clicks [text] until [done] (a click while a page still settles may fall through). */
    protected fun clickUntil(text: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            runCatching { compose.onAllNodesWithText(text)[0].performClick() }
            if (runCatching { waitFor(1_500, done) }.isSuccess) return
            check(System.currentTimeMillis() < end) { "clicking '$text' did not do it; shown: ${texts()}" }
        }
    }

    /** Waits for [cond], letting the main looper's clock run on (the app's coroutines delay on it). */
    protected fun waitFor(ms: Long = 10_000, cond: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); cond() }

    /** A finished translation of the user in the cloud (operation ids unique in the JVM: the app dedups notifications by them). */
    protected fun cloudTranslation(name: String, original: String, translated: String): TranslationHistory =
        backend.backend.state.let { st ->
            st.translationHistories().add(TranslationHistory(st.nextId(), user.id, "tr_${System.nanoTime()}", name, null, "en", "de", original, translated, 4))
        }
}
