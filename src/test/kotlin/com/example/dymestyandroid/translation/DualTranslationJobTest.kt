/*
 * Drives the face-to-face (dual) mode of the translation page through TranslationApp. Each side's
 * record button starts capture from the same fake microphone. The tests check what the backend
 * replacement recorded (histories, translations, speech requests) against what the screen shows.
 * One test lets both sides finish their speech; the other stops a side while its tone still runs.
 */
package com.example.dymestyandroid.translation

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import com.example.dymestyandroid.ui.TranslationWsEvent
import com.example.dymestyandroid.ui.parseTranslationWsEvent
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

        // The user speaks English (into Chinese), then the other person Chinese (into English).
        app.compose.onNodeWithContentDescription("self_record").performClick()
        // say(2) gives two 400 ms tone stretches, each followed by 200 ms of silence, which the
        // assertion below expects as two words.
        app.mic.say(2)
        app.until(20_000) { app.shows("[cmn-Hans-CN] ") }
        app.compose.onNodeWithContentDescription("self_record").performClick()
        // The microphone paces its reads by wall-clock time, so only a real sleep, not idling the
        // looper, gives the capture time to end.
        Thread.sleep(500) // the stopped side's capture loop winds down
        app.compose.onNodeWithContentDescription("opp_record").performClick()
        // The same mic feeds both buttons, and say resets its position, so this side hears one
        // word.
        app.mic.say(1)
        app.until(20_000) { app.shows("[en-US] ") }

        val history = app.translation.histories.single()
        assertEquals(listOf(2, 1), history.sourceSegments.map { it.split(" ").size })
        // spoken() lists the texts sent to speech synthesis in request order, so this needs
        // exactly both translations, the first side's first.
        app.until { history.sourceSegments.all { app.shows(it) } && app.spoken() == history.translatedSegments }
    }

    @Test
    fun aSideStoppedMidSentenceHasItsPartialTextTranslatedOverRest() {
        app.open(R.string.home_ai_translation, "translation")
        app.click(app.text(R.string.translate_dual_mode))
        app.until { app.route == "dual" }

        app.compose.onNodeWithContentDescription("self_record").performClick()
        // hum has no pause, so the side is stopped while its speech still goes on.
        app.mic.hum(3_000)
        // A partial text the backend recognised (the tone goes on) shows on the user's half; the side stops.
        val partials = { synchronized(app.state) { app.translation.sessions.values.flatMap { it.events } }
            .mapNotNull { parseTranslationWsEvent(it.second) as? TranslationWsEvent.Transcript }.filter { !it.isFinal }.map { it.text } }
        // partials gathers, under the state's lock, the non-final transcript texts from every
        // session's websocket events; this waits until one of them is on screen.
        app.until { partials().any { app.compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        app.compose.onNodeWithContentDescription("self_record").performClick()

        app.until(10_000) { app.translation.translations.isNotEmpty() }
        val (request, translated) = app.translation.translations.single()
        // The user's side translates English into Chinese, sent as a dual-mode request.
        assertEquals(listOf("en-US", "cmn-Hans-CN", "dual"), listOf(request["source"], request["target"], request["mode"]))
        app.until { app.shows(translated) }
    }
}
