/*
 * Shared helpers of the billing-area tests: the app started signed in, the texts on screen, taps,
 * the profile tab, and a plan bought earlier (sold in Play by test code, confirmed by the app's
 * own verify step).
 */
package com.example.dymestyandroid.billing

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.model.User
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.stubs.backend.billing
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** The backend replacement, a user signed in before MainActivity starts, the activity. */
class SignedInApp {
    val backend = BackendRule()
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var user: User
    val billing get() = backend.backend.state.billing()
    val rules: RuleChain = RuleChain.outerRule(backend)
        .around(object : ExternalResource() {
            override fun before() { user = backend.signIn(); PlayStore.open(billing) }
        })
        .around(compose)

    /** A plan bought earlier: Play sold it (test code), the app's verify step confirmed it. */
    fun subscribed(productId: String, basePlanId: String): Purchase = runBlocking {
        val purchase = playPurchase(productId, billing.sell(productId, basePlanId))
        SubscriptionPurchaseHelper.completeSubscriptionPurchase(backend.context, user.id, purchase, basePlanId).getOrThrow()
        purchase
    }
}

/** A purchase as Play reports it. */
fun playPurchase(productId: String, token: String): Purchase = Purchase(
    JSONObject().put("orderId", "GPA.$token").put("productId", productId).put("purchaseState", 0)
        .put("purchaseToken", token).put("purchaseTime", System.currentTimeMillis()).put("quantity", 1)
        .put("autoRenewing", true).put("acknowledged", true).toString(),
    "",
)

typealias App = AndroidComposeTestRule<*, MainActivity>

fun App.texts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

fun App.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

/**
 * Runs the app until [cond] holds: the main looper (the test thread) takes what Play's and the
 * network's threads posted to it, then one Compose frame (16 ms of Compose time). Compose's own
 * idling (mainClock.autoAdvance, switched off by openProfileTab) would run the app's timeouts
 * (withTimeoutOrNull around Play calls) before those threads answer.
 */
fun App.await(timeout: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out; screen shows ${texts()}" }
        shadowOf(Looper.getMainLooper()).idle()
        mainClock.advanceTimeByFrame()
        Thread.sleep(15)
    }
}

/** Waits until some text on screen contains [text]. */
fun App.waitText(text: String) = await { texts().any { it.contains(text) } }

/** Taps the first tap target showing [text]. */
fun App.click(text: String, substring: Boolean = false) {
    waitText(text)
    onAllNodes(hasText(text, substring) and hasClickAction())[0].performClick()
    waitForIdle()
}

/** The tap targets (clickable nodes) that [where] keeps. */
fun App.targets(where: (SemanticsNode) -> Boolean) =
    onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().filter(where)

fun App.tap(node: SemanticsNode) {
    onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }, useUnmergedTree = true).performClick()
    waitForIdle()
}

/**
 * The bottom bar's icons carry no text: the profile tab is its rightmost tap target. Its click
 * ignores taps within 500 ms of uptime 0, and Robolectric's clock starts near 0: it is moved on.
 */
fun App.openProfileTab() {
    mainClock.autoAdvance = false
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val bar = { h: Float -> targets { it.boundsInRoot.top > h * 0.8f && it.boundsInRoot.width < h * 0.1f } }
    await { bar(onRoot().fetchSemanticsNode().boundsInRoot.height).size == 3 }
    tap(bar(onRoot().fetchSemanticsNode().boundsInRoot.height).maxBy { it.boundsInRoot.left })
    waitText(str(R.string.profile_template))
}
