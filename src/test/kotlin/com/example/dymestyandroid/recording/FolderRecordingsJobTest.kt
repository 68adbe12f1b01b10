/*
 * Tests one folder's recordings page against the stub backend, which holds two transcribed cloud
 * recordings, Standup and Retro, in the default folder, plus a second folder named Interviews with
 * code g_9. The screen is fixed at 360 by 800 dp. The helpers wait for a node, move the clock one
 * second past the click debounce, and tap; cloud() reads back, from the backend's state, the
 * folder code of each cloud file, so the assertions check the server and not just the screen. The
 * last two tests call FolderRecordingsViewModel and DownloadManager directly rather than through
 * the page.
 */
package com.example.dymestyandroid.recording

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.ui.DownloadContentKind
import com.example.dymestyandroid.ui.DownloadManager
import com.example.dymestyandroid.ui.DownloadState
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel
import com.rennorio.stubs.backend.RecordingFolder
import com.rennorio.stubs.backend.recordings
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The recordings of one folder: the cloud's list, moving one to another folder, deleting one, searching them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class FolderRecordingsJobTest {
    private val backend = BackendRule()
    private val rig = RecordingRig()
    private val signedIn = object : ExternalResource() {
        override fun before() {
            val uid = backend.signIn().id
            // Gives the network the INTERNET capability, so the app treats itself as online and
            // loads the cloud list.
            rig.online()
            val st = backend.backend.state
            // The user's folders are set up on the server, ids from st.nextId, before the extra
            // folder is added beside them.
            st.recordings().foldersOf(uid, st::nextId)
            // Keyed by user id and code; Interviews is the move target below.
            st.recordings().folders["$uid/g_9"] = RecordingFolder(9_999, uid, "g_9", "Interviews")
            // Two cloud recordings, Standup.wav and Retro.wav, each in the default folder.
            rig.cloud(st, uid, "Standup")
            rig.cloud(st, uid, "Retro")
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Backend, rig and sign-in come before the activity, so the page's first sync already sees the
     * two recordings.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(rig).around(signedIn).around(compose)

    private fun str(id: Int) = compose.activity.getString(id)
    /**
     * Waits for the toolbar action by its description, moves the clock past the debounce, then
     * clicks.
     */
    private fun tool(desc: String) {
        compose.until { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithContentDescription(desc).performClick()
    }
    /**
     * A long press on the title puts that recording in selection, which the toolbar actions act
     * on.
     */
    private fun select(title: String) {
        compose.until { compose.shown(title) }
        compose.onNodeWithText(title).performTouchInput { longClick() }
    }
    /**
     * Maps each cloud file name to its folder code; with duplicate names the last one wins.
     */
    private fun cloud() = backend.backend.state.recordings().files.values.associate { it.filename to it.userGroupCode }

    @Test
    fun listsMovesAndDeletesTheFoldersRecordings() {
        // Switches to the recordings tab and waits for the default folder's label.
        compose.openRecordingsTab(str(R.string.file_default))
        compose.tap(str(R.string.file_default))
        compose.until { compose.shown("Standup") && compose.shown("Retro") }

        select("Standup")
        tool("Move")
        compose.tap("Interviews")
        compose.tap(str(R.string.file_move_to))
        // The move has to reach the server (code g_9) and remove the row from the page.
        compose.until { cloud()["Standup.wav"] == "g_9" && !compose.shown("Standup") }

        select("Retro")
        tool("Delete")
        compose.tap(str(R.string.common_delete))
        // Only Standup.wav is left on the server, and Retro is gone from the page.
        compose.until { cloud().keys == setOf("Standup.wav") && !compose.shown("Retro") }
        assertEquals(mapOf("Standup.wav" to "g_9"), cloud())
    }

    @Test
    fun renamingALocalRecordingToATakenNameKeepsItsAudio() {
        // A local three-tone WAV, described as 6 s, in the recordings directory.
        val f = rig.wav("Memo.wav")
        val repo = RecordingRepository(rig.app)
        val uid = runBlocking { UserPrefs.loadUser(rig.app)!!.id.toInt() }
        val memo = runBlocking {
            // A row named Standup.wav with an empty path already exists for this user.
            repo.insertInitial(uid, fileName = "Standup.wav", filePath = "", language = "en")
            // insertInitial returns the new row's id, which getById reads back.
            repo.getById(repo.insertInitial(uid, fileName = "Memo.wav", filePath = f.absolutePath, language = "en"))!!
        }
        // Renaming Memo to Standup; the test expects the name-exists toast.
        FolderRecordingsViewModel(rig.app).renameRecording(uid, "Default", memo, "Standup")
        compose.until { ShadowToast.getTextOfLatestToast() == str(R.string.file_recording_name_exists) }
        // The refused rename must leave Memo's audio file in place.
        assertTrue(f.exists())
    }

    @Test
    fun aSearchInTheDefaultFolderFindsARecordingByItsTranscriptAndNotByItsFileName() {
        // Only Standup's transcript mentions the budget; neither file name contains the word.
        backend.backend.state.recordings().files.values.first { it.filename == "Standup.wav" }.transcript = "We agreed on the budget."
        compose.openRecordingsTab(str(R.string.file_default))
        compose.tap(str(R.string.file_default))
        // Waits until exactly one text field, the search box, is on the page.
        compose.until { compose.shown("Standup") && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextReplacement("budget")
        compose.until { compose.shown("Standup.wav") }
        // Retro's transcript does not match, so it is not found.
        assertFalse(compose.shown("Retro.wav"))
        // The first change of the search type on a fresh page searches again with that type.
        compose.tap(str(R.string.file_search_scope_title))
        // After the scope change the same query finds nothing, not even Standup.wav.
        compose.until { compose.shown(str(R.string.search_no_results)) && !compose.shown("Standup.wav") }
    }

    @Test
    fun aPausedDownloadStaysPausedWhenALateProgressReportArrives() {
        DownloadManager.init(rig.app)
        // A placeholder task for id 4242 that the pause can act on.
        DownloadManager.ensureDownloadingPlaceholder(4_242L)
        DownloadManager.pauseDownload(4_242L)
        // The transfer reports once more before its cancellation takes effect.
        runBlocking { DownloadManager.updateProgress(DownloadContentKind.Recording, 4_242L, 512L, 2_048L) }
        // The late progress report must not bring the task out of Paused.
        assertEquals(DownloadState.Paused, DownloadManager.taskInfo(4_242L)?.state)
    }
}
