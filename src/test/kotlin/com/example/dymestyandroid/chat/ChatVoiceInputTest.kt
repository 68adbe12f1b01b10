/*
 * Checks holding the microphone in AI chat before the microphone permission is granted. The test
 * opens an empty recording chat by route and switches the composer. It then presses and releases
 * the hold-to-talk label, reads the permission request that Robolectric recorded on the activity,
 * answers it with a denial, and waits for the denial message.
 */
package com.example.dymestyandroid.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.example.dymestyandroid.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** AI chat's voice input (hold to talk) before it records: the microphone permission. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class ChatVoiceInputTest {
    private val app = ChatApp()
    @get:Rule val rules: TestRule = app.rules

    @Test
    fun holdingTheMicWithoutPermissionAsksAndADenialIsShown() {
        // Session "_" decodes to an empty id, so the page opens as a new chat with the recording
        // type.
        app.launch("aiChat/_/42/recording")
        // The quick-prompt text appearing shows the chat page has loaded.
        app.waitText(app.str(R.string.ai_chat_quick_prompt_takeaways))
        app.tap(app.compose.onNodeWithContentDescription(app.str(R.string.ai_chat_voice_switch_to_keyboard)))
        val hold = app.str(R.string.assistant_voice_hold_to_talk)
        app.waitText(hold)
        // A press at the centre, then a release, is enough to trigger the permission request.
        app.compose.onNodeWithText(hold, useUnmergedTree = true).performTouchInput { down(center); up() }
        app.scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            // RECORD_AUDIO must be the only permission requested.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            @Suppress("DEPRECATION")
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        app.waitText(app.str(R.string.ai_chat_voice_permission_denied))
    }
}
