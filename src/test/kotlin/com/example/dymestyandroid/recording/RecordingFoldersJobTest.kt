/*
 * Tests the recordings tab's folder list against the stub backend: creating, renaming and deleting
 * a folder through its dialogs, importing a file through the document picker, refusing to delete a
 * non-empty folder, taking up a rename made on the server, and refusing empty or reserved names.
 * Sign-in also puts the phone online, so the tab syncs with the server. folders() reads the
 * server's active folders (status 1) as an ordered list of names, and most assertions compare both
 * that list and the screen. The last test checks that the assistant's folder cache follows
 * whichever account is signed in.
 */
package com.example.dymestyandroid.recording

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.rennorio.stubs.backend.RecordingFolder
import com.rennorio.stubs.backend.recordings
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.data.recordings.RecordingRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The recordings tab's folders: create, rename and delete one, kept in step with the server. */
@RunWith(RobolectricTestRunner::class)
class RecordingFoldersJobTest {
    private val backend = BackendRule()
    private val rig = RecordingRig()
    private var uid = 0
    private val signedIn = object : ExternalResource() {
        // rig.online gives the network the INTERNET capability; without it the tab does not reach
        // the server.
        override fun before() { uid = backend.signIn().id.toInt(); rig.online() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(rig).around(signedIn).around(compose)

    /**
     * Formats with arguments, e.g. the delete confirmation that names the folder.
     */
    private fun str(id: Int, vararg a: Any) = compose.activity.getString(id, *a)
    private fun type(text: String) {
        // The dialog's field: the last one (the tab's search field comes first).
        compose.until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    }
    /**
     * Only folders with status 1 count, so a deleted folder drops out; compared below as ordered
     * lists.
     */
    private fun folders() = backend.backend.state.recordings().folders.values.filter { it.status == 1 }.map { it.groupName }

    @Test
    fun createsRenamesAndDeletesAFolder() {
        compose.openRecordingsTab(str(R.string.file_default))
        // Tapping this label opens the name dialog that type fills in.
        compose.tap(str(R.string.dev_recording_name))
        type("Interviews")
        compose.tap(str(R.string.common_confirm))
        // The new folder has to reach both the server and the screen.
        compose.until { "Interviews" in folders() && compose.shown("Interviews") }

        // A long press opens the folder's menu with edit and delete.
        compose.onNodeWithText("Interviews").performTouchInput { longClick() }
        compose.tap(str(R.string.common_edit))
        type("Meetings")
        compose.tap(str(R.string.common_confirm))
        // Renamed in place: the server holds just Default and Meetings.
        compose.until { folders() == listOf("Default", "Meetings") && compose.shown("Meetings") }

        compose.onNodeWithText("Meetings").performTouchInput { longClick() }
        compose.tap(str(R.string.common_delete))
        // The confirmation dialog names the folder.
        compose.until { compose.shown(str(R.string.folder_delete_confirm, "Meetings")) }
        // The dialog's confirm button has the same delete text as the menu item.
        compose.tap(str(R.string.common_delete))
        compose.until { folders() == listOf("Default") && !compose.shown("Meetings") }
    }

    @Test
    fun importsALocalAudioFileIntoTheDefaultFolder() {
        // The picked file is a copy in the cache directory, outside the recordings directory.
        val picked = rig.wav("interview.wav").copyTo(java.io.File(rig.app.cacheDir, "interview.wav"))
        compose.openRecordingsTab(str(R.string.file_default))
        compose.onNodeWithContentDescription("Import file").performClick()
        val activity = shadowOf(compose.activity)
        // The document picker the import button asked for.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Answers the picker with the copy's file URI, as a user's choice would.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        val repo = RecordingRepository(rig.app)
        compose.until { runBlocking { repo.listByFolder(uid, "Default") }.isNotEmpty() }
        val rec = runBlocking { repo.listByFolder(uid, "Default") }.single()
        // The imported recording holds the same bytes as the picked file.
        assertTrue(java.io.File(rec.filePath).readBytes().contentEquals(picked.readBytes()))
        // The Default folder's count on the tab shows 1.
        compose.until { compose.shown("1") }
    }

    @Test
    fun aFolderThatHoldsRecordingsIsNotDeleted() {
        val st = backend.backend.state
        st.recordings().foldersOf(uid.toLong(), st::nextId)
        st.recordings().folders["$uid/g_9"] = RecordingFolder(9_999, uid.toLong(), "g_9", "Interviews")
        // One cloud recording inside Interviews (code g_9), so the folder is not empty.
        rig.cloud(st, uid.toLong(), "Standup", "g_9")
        compose.openRecordingsTab(str(R.string.file_default))
        compose.until { compose.shown("Interviews") && compose.shown("1") }
        compose.onNodeWithText("Interviews").performTouchInput { longClick() }
        // The first tap picks delete in the menu, the second confirms in the dialog.
        compose.tap(str(R.string.common_delete))
        compose.tap(str(R.string.common_delete))
        // The refusal message carries the folder's recording count, 1.
        compose.until { compose.shown(str(R.string.file_folder_not_empty_cannot_delete, 1)) }
        // Both folders are still active on the server.
        assertEquals(listOf("Default", "Interviews"), folders())
    }

    @Test
    fun aFolderRenamedOnTheServerShowsTheNewNameAfterTheNextSync() {
        val st = backend.backend.state
        st.recordings().foldersOf(uid.toLong(), st::nextId)
        st.recordings().folders["$uid/g_9"] = RecordingFolder(9_999, uid.toLong(), "g_9", "Interviews")
        compose.openRecordingsTab(str(R.string.file_default))
        compose.until { compose.shown("Interviews") }
        // Renamed on the server only, under the state's lock, after the tab has shown the old
        // name.
        synchronized(st) { st.recordings().folders.getValue("$uid/g_9").groupName = "Meetings" }
        // Back to the foreground: the tab syncs with the server again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // Moving from STARTED back to RESUMED brings the activity to the foreground again, which
        // triggers the sync.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.until { compose.shown("Meetings") && !compose.shown("Interviews") }
    }

    @Test
    fun anEmptyOrReservedFolderNameIsRefusedWithTheDialogLeftOpen() {
        compose.openRecordingsTab(str(R.string.file_default))
        compose.tap(str(R.string.dev_recording_name))
        // An empty name and the localised Default name, each with the toast it must raise.
        for ((name, message) in listOf("" to R.string.folder_name_empty, str(R.string.file_default) to R.string.folder_name_reserved)) {
            type(name)
            compose.tap(str(R.string.common_confirm))
            compose.until { ShadowToast.getTextOfLatestToast() == str(message) }
        }
        // The confirm button is still shown, so the dialog stayed open after both refusals.
        assertTrue(compose.shown(str(R.string.common_confirm)))
        // The server still holds only the Default folder.
        assertEquals(listOf("Default"), folders())
    }

    @Test
    fun theAssistantsFolderPickerShowsOnlyTheSignedInUsersFolders() {
        // Cleared so the first load reads the folders from the server and not from an earlier
        // cache.
        AssistantVoiceResourceCache.clear()
        // A Work folder that belongs only to the first user.
        backend.backend.state.recordings().folders["$uid/Work"] = RecordingFolder(9001, uid.toLong(), "Work", "Work")
        assertTrue(runBlocking { AssistantVoiceResourceCache.loadRecordingFolders(rig.app) }.any { it.title == "Work" })
        // Another account signs in on the same phone.
        backend.signIn("bob@example.org")
        assertFalse(runBlocking { AssistantVoiceResourceCache.loadRecordingFolders(rig.app) }.any { it.title == "Work" })
    }
}
