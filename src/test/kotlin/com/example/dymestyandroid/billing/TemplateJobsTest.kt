package com.example.dymestyandroid.billing

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.dymestyandroid.R
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** Summary templates from the profile: browse, delete, and (PRO only) create with a generated prompt. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that the profile's template row stands above the bottom bar.
@Config(qualifiers = "w360dp-h1400dp-mdpi")
class TemplateJobsTest {
    private val app = SignedInApp()
    @get:Rule val rules = app.rules
    private val compose get() = app.compose
    private val height get() = compose.onRoot().fetchSemanticsNode().boundsInRoot.height

    private fun openTemplates() {
        compose.openProfileTab()
        compose.click(compose.str(R.string.profile_template))
        compose.waitText(compose.str(R.string.template_new_template))
    }

    @Test
    fun browseAndDeleteACustomTemplate() {
        val billing = app.billing
        val mine = billing.template(app.user.id, "Board review", "", "Summarize the board review.", "CUSTOM")
        billing.custom[mine.id] = mine
        openTemplates()
        compose.click("Board review")
        // The profile variant's bar: edit and delete (icons), delete on the right.
        compose.await { compose.targets { it.boundsInRoot.top > height * 0.8f }.size == 2 }
        compose.tap(compose.targets { it.boundsInRoot.top > height * 0.8f }.maxBy { it.boundsInRoot.left })
        // The dialog's title and its button both say Delete: the button is the last tap target.
        compose.waitText(compose.str(R.string.file_delete_confirm))
        compose.onAllNodes(hasText(compose.str(R.string.app_delete)) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.await { "Board review" !in compose.texts() }
        assertTrue(billing.custom.isEmpty())
    }

    @Test
    fun anUnpaidUserStopsAtTheProGate() {
        openTemplates()
        compose.click(compose.str(R.string.template_new_template))
        compose.waitText(compose.str(R.string.template_pro_required_title))
    }

    @Test
    fun aProUserCreatesATemplateWithAGeneratedPrompt() {
        app.subscribed("com.rennorio.pro", "com-rennorio-pro-month")
        openTemplates()
        compose.click(compose.str(R.string.template_new_template))
        compose.waitText(compose.str(R.string.template_create))
        // The top bar's "template configuration" pill (140 x 44, no label) opens the AI guide.
        val onScreen = { n: androidx.compose.ui.semantics.SemanticsNode -> n.boundsInRoot.left >= 0f && n.boundsInRoot.right <= 360f }
        compose.await { compose.targets { onScreen(it) && it.boundsInRoot.width == 140f && it.boundsInRoot.height == 44f }.size == 1 }
        compose.tap(compose.targets { onScreen(it) && it.boundsInRoot.width == 140f && it.boundsInRoot.height == 44f }.single())
        for (option in listOf(R.string.template_opt_meeting, R.string.template_opt_assistant, R.string.template_opt_me,
            R.string.template_opt_summary, R.string.template_opt_tone_professional, R.string.template_opt_length_tweet)) {
            compose.await { compose.str(option) in compose.texts() }
            // The cards ignore a tap within 500 ms (uptime) of the last one.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            compose.click(compose.str(option))
        }
        compose.waitText("Summarize the recording according to these requirements")
        // "Use this prompt": the 50 dp capsule under the result, once the page has slid in.
        val use = { compose.targets { it.boundsInRoot.height == 50f && it.boundsInRoot.left == 20f } }
        compose.await { use().size == 1 }
        compose.tap(use().single())
        compose.await { compose.texts().count { it.startsWith("Summarize the recording according") } == 1 && !compose.texts().contains(compose.str(R.string.template_customize_result_title)) }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Board digest")
        compose.click(compose.str(R.string.template_save_button))
        compose.await { app.billing.custom.values.any { it.title == "Board digest" && it.prompt.contains("Role: Assistant; Audience: Me") } }
    }
}
