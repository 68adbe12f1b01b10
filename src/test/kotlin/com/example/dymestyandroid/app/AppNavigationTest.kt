package com.example.dymestyandroid.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.testing.BackendRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/**
 * The app as a whole from MainActivity: a signed-in start opens `main` (an unfinished profile opens
 * `profile`), its three tabs open, and
 * every route AppNavigation registers composes without error (the record-detail routes need a
 * recording and open from it: the detail tests walk them).
 */
@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    private val backend = BackendRule()
    // The user is stored as the login screen stores it; an unfinished profile for the profile test.
    private val signedIn = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                backend.signIn(profileCompleted = if ("Profile" in description.methodName) 0 else 1)
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(signedIn).around(compose)

    private fun nav() = checkNotNull(NavControllerHolder.navController)

    @Test
    fun userWithAnUnfinishedProfileStartsOnTheProfile() {
        compose.waitUntil(10_000) { NavControllerHolder.navController?.currentDestination?.route == "profile/edit" }
    }

    @Test
    fun signedInStartOpensMainAndEveryTabAndRoute() {
        compose.waitUntil(10_000) { NavControllerHolder.navController?.currentDestination?.route == "main" }
        // The tabs are switched the way other screens switch them: "switch_tab" on the main entry.
        for ((tab, text) in listOf(1 to R.string.record_list, 2 to R.string.profile_main_features, 0 to R.string.home_ai_translation)) {
            compose.runOnUiThread { nav().getBackStackEntry("main").savedStateHandle["switch_tab"] = tab }
            compose.waitUntil(10_000) { compose.onAllNodesWithText(compose.activity.getString(text)).fetchSemanticsNodes().isNotEmpty() }
        }
        val routes = listOf(
            "search", "device", "translation", "schedule", "aiChat", "aiChat/s1", "aiChat/s1/42",
            "aiChat/s1/42/recording?operationId=op", "dual", "template?fromProfile=true", "createTemplate",
            "templateConfig", "templateEdit/7", "assistant", "assistant/call", "profile", "profile/edit/nickname",
            "profile/edit/phone", "profile/edit/country", "profile/edit/usage-scenarios", "trusted", "security",
            "logoff", "settings", "faq", "feedback", "about", "messages", "loss", "addMailAccount",
            "recordHistoryScreen/15?durText=1:05", "recordHistoryScreen", "folderRecordings/Default/-1",
            "downloadList?tab=record", "downloadList", "webview?title=FAQ&url=about%3Ablank", "userGuide",
            "userGuide/detail/1", "intelligentAssistant?autoStart=0", "language_select?side=to", "bridgeRecording",
            "languageSettings", "assistantChatSettings", "assistantVoiceSettings", "assistantDefaultOpenMode",
            "assistantFontSizeSettings", "conversationHistory", "conversationHistory/search",
            "conversationDetail/c1?sourceType=ai_voice&tittle=Hi", "membership?tier=PRO", "membershipDetail",
        )
        for (route in routes) {
            compose.runOnUiThread { nav().navigate(route) }
            compose.waitForIdle()
            val shown = nav().currentBackStackEntry?.destination?.route.orEmpty()
            assertEquals(route, route.substringBefore('/').substringBefore('?'), shown.substringBefore('/').substringBefore('?'))
            compose.runOnUiThread { nav().popBackStack("main", false) }
            compose.waitForIdle()
        }
    }
}
