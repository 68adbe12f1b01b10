package com.example.dymestyandroid.translation

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DualTranslationJobTest {
    @get:Rule
    val app = TranslationApp()

    @Test
    fun translatesBothSidesFaceToFace() {
        app.open(R.string.home_ai_translation, "translation")
        app.click(app.text(R.string.translate_dual_mode))
        app.until { app.route == "dual" }

        app.compose.onNodeWithContentDescription("self_record").performClick()
        app.mic.say(2)
        app.until(20_000) { app.shows("[cmn-Hans-CN] ") }
        app.compose.onNodeWithContentDescription("opp_record").performClick()
        app.mic.say(1)
        app.until(20_000) { app.shows("[en-US] ") }
        app.compose.onNodeWithContentDescription("opp_record").performClick()
        println(app.translation.histories.map { it.sourceText + " / " + it.translatedText })
    }
}
