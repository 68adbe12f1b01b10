/*
 * Runs the one-way live translation page end to end through TranslationApp. The tests pick
 * languages with the chips and start or stop with the button whose content description flips
 * between Start and Stop translation. They feed a fake microphone and check the backend
 * replacement's history, speech requests and the audio played. One test records through the
 * glasses over Bluetooth SCO and ends the session from the foreground service's notification.
 * Another checks that picks from the menus and the selection screen are kept when the page is left
 * and reopened.
 */
package com.example.dymestyandroid.translation

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.service.TranslationSessionService
import com.example.dymestyandroid.testing.Glasses
import com.rennorio.blebridge.ble.BleConnectionManager
import com.example.dymestyandroid.ui.translationLangLabel
import com.example.dymestyandroid.ui.translationLanguageStaticDisplayName
import com.example.dymestyandroid.storage.LanguagePrefs
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveTranslationJobTest {
    @get:Rule
    val app = TranslationApp()

    @Test
    fun translatesThePhoneMicrophoneAndSpeaksTheResult() {
        Glasses().install(app.backend.context) // a Bluetooth output, where the translation is spoken
        app.open(R.string.home_ai_translation, "translation")
        val ctx = app.compose.activity
        // Each pair of clicks opens a chip's menu by its current label and picks an item: source
        // auto to ja-JP, then target en-US to cmn-Hans-CN, as the end of the test asserts.
        app.click(translationLangLabel(ctx, "auto"))
        app.click(translationLangLabel(ctx, "ja-JP"))
        app.click(translationLangLabel(ctx, "en-US"))
        app.click(translationLangLabel(ctx, "cmn-Hans-CN"))

        app.compose.onNodeWithContentDescription("Start translation").performClick()
        app.until { app.showsImage("Stop translation") }
        app.mic.say(2)
        app.until(20_000) { app.shows("[cmn-Hans-CN] ") }
        // single() fails unless this start made exactly one history.
        val history = app.translation.histories.single()
        assertEquals(2, history.sourceText.split(" ").size)
        assertTrue(app.shows(history.sourceText))
        assertTrue(app.shows(history.translatedText))
        // playedBytes fills only as the app writes audio to AudioTrack, so the translation must be
        // both requested for speech and played.
        app.until { app.spoken().contains(history.translatedText) && app.playedBytes.isNotEmpty() }

        app.compose.onNodeWithContentDescription("Stop translation").performClick()
        app.until { app.showsImage("Start translation") && history.finished }
        assertEquals("ja-JP" to "cmn-Hans-CN", history.sourceLang to history.targetLang)
    }

    @Test
    fun translatesTheGlassesMicrophoneAndEndsFromTheNotification() {
        val glasses = Glasses().install(app.backend.context)
        val audio = app.backend.context.getSystemService(AudioManager::class.java)!!
        // SCO is available off call and an SCO input device is present; TranslationApp feeds
        // recordings from the VOICE_COMMUNICATION source with glassesMic.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true)
        shadowOf(audio).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()))
        // Opens the GATT link that the Glasses fake takes over; the link comes up only once the
        // main looper runs, inside until.
        BleConnectionManager.connect(glasses.mac)
        // A phone has been up longer than the SCO controller's 5 s lockout after a fatal error at time 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        app.open(R.string.home_ai_translation, "translation")
        app.compose.onNodeWithContentDescription("Start translation").performClick()
        // 0x06 is the translation-mode-on command, so this also waits for the app to have written
        // it to the glasses.
        app.until { app.showsImage("Stop translation") && glasses.received.any { it.first == 0x06 } }
        app.glassesMic.say(1)
        app.until(20_000) { app.shows("[en-US] ") }

        // The foreground service the session started shows the notification; its End button stops.
        val shadowApp = shadowOf(app.backend.context as Application)
        // nextStartedService pops started intents until none is left; first throws if the session
        // never started its service.
        val started = generateSequence { shadowApp.nextStartedService }.first { it.component?.className == TranslationSessionService::class.java.name }
        // The service is built from that intent and started, so it posts its foreground
        // notification.
        val service = Robolectric.buildService(TranslationSessionService::class.java, started).create().startCommand(0, 1).get()
        // The notification's expanded RemoteViews is inflated into a throwaway FrameLayout to
        // reach the End button.
        val end = shadowOf(service).lastForegroundNotification.bigContentView.apply(service, FrameLayout(service))
            .findViewById<View>(R.id.notification_btn_end)!!
        end.performClick()
        app.until { app.showsImage("Start translation") && app.translation.histories.single().finished }
        // 0x07 turns translation mode off on the glasses once the session has ended.
        app.until { glasses.received.any { it.first == 0x07 } }
    }

    @Test
    fun keepsTheLanguagesPickedInTheMenusAndOnTheSelectionScreen() {
        app.open(R.string.home_ai_translation, "translation")
        val ctx = app.compose.activity
        app.click(translationLangLabel(ctx, "auto"))
        app.click(translationLangLabel(ctx, "ko-KR")) // the source, from its chip's menu
        // The target chip starts at en-US; after the query Japan, ja-JP's display name must be
        // listed to be clicked.
        select(translationLangLabel(ctx, "en-US"), "Japan", "ja-JP")
        assertEquals("ja-JP", LanguagePrefs.getSavedTranslationToLanguage(ctx))
        assertTrue(app.shows(translationLangLabel(ctx, "ko-KR"))) // the page came back with the stored source
        select(translationLangLabel(ctx, "ko-KR"), "German", "de-DE")

        // Pops the translation page off the back stack on the UI thread; the checks after
        // reopening then show that the picks were kept.
        app.compose.runOnUiThread { NavControllerHolder.navController!!.popBackStack() }
        app.open(R.string.home_ai_translation, "translation")
        app.until { app.shows(translationLangLabel(ctx, "de-DE")) }
        app.compose.onNodeWithContentDescription("Start translation").performClick()
        // Starting shows both picks reached the session: source de-DE from the selection screen,
        // target ja-JP.
        app.until { app.translation.histories.singleOrNull()?.run { sourceLang to targetLang } == ("de-DE" to "ja-JP") }
        app.compose.onNodeWithContentDescription("Stop translation").performClick()
        app.until { app.showsImage("Start translation") }
    }

    /** Through the chip showing [chip], its menu's last item and the selection screen, to [code] found by [query]. */
    private fun select(chip: String, query: String, code: String) {
        app.click(chip)
        app.until { app.shows(app.text(R.string.language_select_screen_label)) } // the menu's last item
        // The item sits at the menu's end and may be off screen, so it is scrolled into view
        // before the click.
        app.compose.onNodeWithText(app.text(R.string.language_select_screen_label)).performScrollTo()
        app.click(app.text(R.string.language_select_screen_label))
        // startsWith accepts any route that begins with language_select.
        app.until { app.route?.startsWith("language_select") == true }
        // onNode needs exactly one match, so the screen must have a single text field.
        app.compose.onNode(hasSetTextAction()).performTextInput(query)
        app.click(translationLanguageStaticDisplayName(code))
        // Back on the translation page, the chip shows the picked code's label.
        app.until { app.route == "translation" && app.shows(translationLangLabel(app.compose.activity, code)) }
    }
}
