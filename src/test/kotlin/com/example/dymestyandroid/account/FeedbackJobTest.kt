/*
 * Sends feedback with one attached image through the app's feedback page and checks what the
 * backend replacement received. submitWithImage drives the UI: profile tab, feedback entry, two
 * text fields, the add tile and the picker's Image entry. A faked picker result then supplies a
 * small cache file, followed by Submit and the logs dialog. The feedback getter reads the
 * backend's feedback area, so a test can set attachmentsDisabled before submitting and inspect
 * stored feedbacks and uploads afterwards.
 */
package com.example.dymestyandroid.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import com.example.dymestyandroid.R
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.rennorio.stubs.backend.FeedbackState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1100dp-mdpi")
class FeedbackJobTest {
    @get:Rule val app = AccountApp()

    /**
     * A getter, so each read asks the current backend state for its "feedback" area, passing a
     * FeedbackState factory.
     */
    private val feedback get() = app.state.area("feedback") { FeedbackState() }

    /** Feedback page: text, contact and one picked image, then Submit and the dialog's Submit without logs. */
    private fun submitWithImage(): File {
        app.tab(2)
        app.click(app.str(R.string.profile_feedback))
        app.awaitRoute("feedback")
        // The two strings go into the first and second text fields, in that order.
        app.type("The transcript skips words", "bo@example.org")
        // The add tile (an unlabelled icon under the attachments label) opens the picker sheet.
        val label = app.compose.onAllNodesWithText(app.str(R.string.feedback_attachments_optional))[0].fetchSemanticsNode().boundsInRoot
        val clickable = app.compose.onAllNodes(hasClickAction())
        // The add tile is taken as the first clickable node, in semantics order, whose top is at
        // or below the label's bottom edge.
        clickable[clickable.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top >= label.bottom }].performClick()
        app.idle()
        app.click("Image")
        // A seven-byte file in the activity's cache dir; sendFeedbackWithImage later compares the
        // uploaded bytes with exactly these.
        val png = File(app.compose.activity.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        val activity = shadowOf(app.compose.activity)
        // No picker runs under Robolectric. The last intent started for a result is answered with
        // RESULT_OK and a file URI, as if the user had chosen this file.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        app.until { app.compose.onAllNodesWithContentDescription("shot.png").fetchSemanticsNodes().isNotEmpty() } // its chip
        app.click(app.str(R.string.common_submit))
        // The upload-logs dialog: "Disagree" sends no app logs with it.
        app.until { app.compose.onAllNodes(isSelectable()).fetchSemanticsNodes().size == 2 }
        app.compose.onAllNodes(isSelectable())[1].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // clicks are debounced
        // onLast takes the later of the matching nodes in tree order.
        app.compose.onAllNodesWithText(app.str(R.string.common_submit)).onLast().performClick() // the dialog's
        return png
    }

    @Test
    fun sendFeedbackWithImage() {
        val png = submitWithImage()
        app.until { feedback.feedbacks.isNotEmpty() }
        // single fails unless exactly one feedback was stored.
        val sent = feedback.feedbacks.single()
        assertEquals("The transcript skips words" to "bo@example.org", sent.content to sent.contact)
        // The upload's stored bytes must equal the file's bytes, and the feedback must reference
        // exactly one upload id.
        assertArrayEquals(png.readBytes(), feedback.uploads.getValue(sent.uploadIds.single()).bytes)
    }

    @Test
    fun attachmentsDisabledShowsErrorAndSendsNothing() {
        // Set before submitting, so the backend refuses the attachment for this test only.
        feedback.attachmentsDisabled = true
        submitWithImage()
        app.await(app.str(R.string.feedback_attachment_disabled))
        // The refusal must leave no feedback stored, not even the text.
        assertEquals(0, feedback.feedbacks.size)
    }
}
