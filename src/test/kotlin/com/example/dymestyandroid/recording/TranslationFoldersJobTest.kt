/*
 * Drives the recordings tab's Translations list through the real activity against a stubbed
 * backend, and after each UI step waits until both the backend state and the screen agree. The
 * rule chain runs the backend first, then the rig, then the seeding rule, and launches the
 * activity last, so the first screen already sees a signed-in user with one history in a "Default"
 * folder. Small helpers wrap text entry, toolbar taps and long presses in waits, because dialogs
 * and selection toolbars appear after recomposition rather than at once.
 */
package com.example.dymestyandroid.recording

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.testing.BackendRule
import com.rennorio.stubs.backend.TranslationFolder
import com.rennorio.stubs.backend.TranslationHistory
import com.rennorio.stubs.backend.translationFolders
import com.rennorio.stubs.backend.translationHistories
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The recordings tab's Translations side: a folder made, filled by a move, renamed, emptied and deleted; a history renamed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class TranslationFoldersJobTest {
    private val backend = BackendRule()
    private val rig = RecordingRig()
    /**
     * Seeds before the activity starts: a folder named "Default" and one history, "Paris trip",
     * inside it, both owned by the signed-in user. Their ids come from the state's shared nextId()
     * counter, so they cannot clash with ids the stub hands out later.
     */
    private val signedIn = object : ExternalResource() {
        override fun before() {
            val uid = backend.signIn().id
            rig.online()
            val st = backend.backend.state
            val def = TranslationFolder(st.nextId(), uid, "Default").also { st.translationFolders().folders[it.id] = it }
            st.translationHistories().add(TranslationHistory(st.nextId(), uid, "op_t1", "Paris trip", def.id, "en", "fr", "Hello", "Bonjour", 12))
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters: signing in needs the backend rule already running, and the compose rule
     * is innermost so MainActivity launches only after the seed data exists.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(rig).around(signedIn).around(compose)

    /**
     * A getter, so the state is looked up on each use rather than when the test object is built,
     * which is before any rule has run.
     */
    private val st get() = backend.backend.state
    /**
     * Labels are resolved through the activity, so the tapped text matches the strings the UI
     * shows.
     */
    private fun str(id: Int, vararg a: Any) = compose.activity.getString(id, *a)
    /**
     * Waits for more than one editable field, meaning a dialog's field is up besides the list's
     * search field, then replaces the text of the last one. Passing "" clears the field, which the
     * empty-name check relies on.
     */
    private fun type(text: String) {
        compose.until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    }
    /**
     * Finds a toolbar action by content description. It lets one second of main-looper time pass
     * before the click so the selection toolbar has settled.
     */
    private fun tool(desc: String) {
        compose.until { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithContentDescription(desc).performClick()
    }
    /**
     * Long-pressing a row selects it and brings up the folder menu or the item toolbar.
     */
    private fun longPress(text: String) {
        compose.until { compose.shown(text) }
        compose.onNodeWithText(text).performTouchInput { longClick() }
    }
    /**
     * Folder names in the order the stub's map yields them; the assertions below compare them as
     * ordered lists.
     */
    private fun folders() = st.translationFolders().folders.values.map { it.folderName }
    /**
     * System back, run on the UI thread; it leaves an opened folder and returns to the folder
     * list.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun createsFillsRenamesAndDeletesATranslationFolder() {
        compose.openRecordingsTab(str(R.string.file_default))
        compose.tap(str(R.string.translation_list))
        // "1" is expected to appear alongside the search field, matching the single seeded
        // history.
        compose.until { compose.shown(str(R.string.translation_search_placeholder)) && compose.shown("1") }
        compose.tap(str(R.string.dev_recording_name))
        type("Trips")
        compose.tap(str(R.string.common_confirm))
        compose.until { "Trips" in folders() && compose.shown("Trips") }
        // single throws if no folder or more than one folder is named "Trips". The id is kept to
        // check the move below.
        val trips = st.translationFolders().folders.values.single { it.folderName == "Trips" }.id

        compose.tap(str(R.string.file_default))
        longPress("Paris trip")
        tool("Move")
        // Picks "Trips" as the target first; the move only happens when file_move_to confirms it.
        compose.tap("Trips")
        compose.tap(str(R.string.file_move_to))
        // The move counts as done when the backend history points at Trips' id and the row has
        // left Default's list.
        compose.until { st.translationHistories().histories.values.single().folderId == trips && !compose.shown("Paris trip") }
        back()

        longPress("Trips")
        compose.tap(str(R.string.common_edit))
        type("Travel")
        compose.tap(str(R.string.common_confirm))
        // Renaming must change the existing folder rather than add one, so the list must be
        // exactly Default and Travel.
        compose.until { folders() == listOf("Default", "Travel") && compose.shown("Travel") }

        compose.tap("Travel")
        longPress("Paris trip")
        tool("Delete")
        compose.tap(str(R.string.common_delete))
        compose.until { st.translationHistories().histories.isEmpty() && !compose.shown("Paris trip") }
        back()

        longPress("Travel")
        // Delete is tapped twice: once in the long-press menu and once in the confirmation.
        compose.tap(str(R.string.common_delete))
        compose.tap(str(R.string.common_delete))
        compose.until { folders() == listOf("Default") && !compose.shown("Travel") }
        // Deleting the emptied folder leaves no histories behind.
        assertEquals(0, st.translationHistories().histories.size)
    }

    // A Dialog holding a text field never idles under Robolectric wider than 320dp (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h800dp")
    fun renamesATranslationHistoryInItsFolderAndRefusesAnEmptyName() {
        compose.openRecordingsTab(str(R.string.file_default))
        compose.tap(str(R.string.translation_list))
        compose.until { compose.shown(str(R.string.translation_search_placeholder)) && compose.shown("1") }
        compose.tap(str(R.string.file_default))
        longPress("Paris trip")
        tool("Edit")
        // An empty name is refused: the folder_name_empty message shows, and the backend keeps
        // "Paris trip".
        type("")
        compose.tap(str(R.string.common_confirm))
        compose.until { compose.shown(str(R.string.folder_name_empty)) }
        assertEquals("Paris trip", st.translationHistories().histories.values.single().fileName)

        // The row still reads "Paris trip", so it is selected again for the valid rename.
        longPress("Paris trip")
        tool("Edit")
        type("Rome trip")
        compose.tap(str(R.string.common_confirm))
        compose.until { st.translationHistories().histories.values.single().fileName == "Rome trip" && compose.shown("Rome trip") }
    }
}
