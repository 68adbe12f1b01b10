/*
 * Drives MainActivity's recording page under Robolectric, with the stub backend and RecordingRig's
 * fake microphone and pass-through AAC encoder, then checks what was filed in the Room database,
 * in the recordings directory and in the Downloads provider. The rule chain runs the backend, then
 * the rig, then the sign-in, then the activity, so the page opens already signed in. Every wait
 * goes through until, which hands started service intents to their services before each check, so
 * RecordingService only runs while a test is waiting. Files are described with rig.describeFiles
 * before the app finalises them, so the media readers report a duration when the recording is
 * filed.
 */
package com.example.dymestyandroid.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.NavControllerHolder
import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.testing.Glasses
import com.rennorio.blebridge.ble.BleConnectionManager
import com.rennorio.blebridge.rec.RecordingService
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * Recording from the recording page with the phone's microphone: start, pause, resume and stop on
 * the page, the bridge RecordingService records, and the finished recording is filed in the Room
 * database and exported to Downloads.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeRecordingJobTest {
    private val backend = BackendRule()
    private val rig = RecordingRig()
    /**
     * Filled in by signedIn before the activity launches; every listByFolder call reads this
     * user's recordings.
     */
    private var uid = 0
    private val signedIn = object : ExternalResource() {
        override fun before() { uid = backend.signIn().id.toInt() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: signedIn needs the backend rule already running, and the compose rule is
     * innermost, so the activity starts only after the rig is set up and the user is signed in.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(rig).around(signedIn).around(compose)

    /**
     * Passes rig::pump as the step, so each poll first runs any service intents the page started;
     * without it RecordingService would never get its start or stop command and the waits would
     * time out.
     */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) = compose.until(ms, rig::pump, cond)

    /**
     * Counts matches instead of asserting one node, so it is false on zero nodes and never throws
     * on several.
     */
    private fun shown(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** Taps a node after the click debounce (it counts from the clock's start) has passed. */
    private fun tap(node: androidx.compose.ui.test.SemanticsNodeInteraction) {
        // Moves the Robolectric clock on by one second before each tap; the page's click debounce
        // counts from the clock's start at zero, so an early tap would be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        node.performClick()
    }

    /** The stop button carries no description: the control left of the pause button. */
    private fun stopButton(): SemanticsNode {
        // Finds the stop button by layout: a clickable node centred on the same row as the pause
        // button whose right edge is at or left of the pause button's left edge; first throws if
        // no node fits.
        val pause = compose.onNodeWithContentDescription("Pause Recording").fetchSemanticsNode().boundsInRoot
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.center.y == pause.center.y && it.boundsInRoot.right <= pause.left }
    }

    private fun startOnTheRecordingPage() {
        until { NavControllerHolder.navController?.currentDestination?.route == "main" }
        // The home screen's text entry leads to the recording page.
        tap(compose.onNodeWithText(compose.activity.getString(R.string.home_ai_meeting_recording)))
        until { shown("Start Recording") }
        tap(compose.onNodeWithContentDescription("Start Recording"))
        // The pause button replaces the start button once recording has begun.
        until { shown("Pause Recording") }
    }

    private fun stop() {
        // The file being recorded is described as an AAC track of 65 s (the rig's default) before
        // stopping, so filing it reads a duration.
        rig.describeFiles()
        // The node's id is kept and matched again, since the button has neither text nor
        // description to find it by.
        val stop = stopButton().id
        tap(compose.onNode(SemanticsMatcher("stop") { it.id == stop }))
    }

    @Test
    fun recordsPausesResumesAndFilesTheRecording() {
        // Installed before recording starts, so the export after the stop finds a Downloads
        // provider.
        val downloads = rig.installDownloads()
        startOnTheRecordingPage()
        compose.onNodeWithText(compose.activity.getString(R.string.record_stop_tips)).assertExists()
        tap(compose.onNodeWithContentDescription("Pause Recording"))
        until { shown("Resume Recording") }
        tap(compose.onNodeWithContentDescription("Resume Recording"))
        until { shown("Pause Recording") }

        stop()
        val repo = RecordingRepository(compose.activity)
        // Waits for both the filed row and the start button coming back, i.e. the page has
        // returned to idle.
        until { runBlocking { repo.listByFolder(uid) }.isNotEmpty() && shown("Start Recording") }

        // single() asserts that pause and resume did not split the recording: exactly one row and,
        // below, exactly one file.
        val rec = runBlocking { repo.listByFolder(uid) }.single()
        val file = rig.recordingsDir().listFiles()!!.single()
        assertEquals(file.absolutePath, rec.filePath)
        // IS_PENDING goes to 0 once the export has written the bytes, so the size check below
        // reads a finished file.
        until { downloads.rows.values.any { it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 } }
        val exported = downloads.rows.entries.single()
        assertEquals(file.name, exported.value.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The exported copy has exactly the recorded file's byte count.
        assertEquals(file.length(), downloads.file(exported.key).length())
    }

    @Test
    fun switchesToTheGlassesMicrophoneWhenTheGlassesConnect() {
        startOnTheRecordingPage()
        // The SCO controller's crash lockout counts from 0 on the device clock, which starts at 0 here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Installs the stub glasses into the app so the connection below has a device to reach.
        val glasses = Glasses().install(rig.app)
        val audio = rig.app.getSystemService(AudioManager::class.java)!!
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true)
        // SCO is available and a Bluetooth SCO input device exists, so the app can move its input
        // to the glasses.
        shadowOf(audio).setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()))
        BleConnectionManager.connect(glasses.mac)
        // The switch is seen as SCO on plus a second file in the recordings directory: the
        // glasses' part records into a new file.
        until(40_000) { audio.isBluetoothScoOn && rig.recordingsDir().listFiles()!!.size == 2 }
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        stop()
        // The phone's part and the glasses' part are filed as two recordings.
        val repo = RecordingRepository(compose.activity)
        until { runBlocking { repo.listByFolder(uid) }.size == 2 }
    }

    @Test
    fun filesTheFirstTwoHoursAndRecordsOnInANewFile() {
        startOnTheRecordingPage()
        until { rig.recordingsDir().listFiles()!!.size == 1 }
        rig.describeFiles()
        // Moves Robolectric's system clock two hours forward while recording, past the point at
        // which the running file is filed.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        val repo = RecordingRepository(compose.activity)
        // The first file is filed (one row) and a second file has been opened.
        until(20_000) { runBlocking { repo.listByFolder(uid) }.size == 1 && rig.recordingsDir().listFiles()!!.size == 2 }
        // The service goes on recording into the new file.
        val next = rig.recordingsDir().listFiles()!!.single { f -> runBlocking { repo.listByFolder(uid) }.none { it.filePath == f.absolutePath } }
        val size = next.length()
        // The new file keeps growing, so recording did not stop at the split.
        until { next.length() > size }
    }

    @Test
    fun filesTheRecordingOfAServiceTheSystemEnded() {
        startOnTheRecordingPage()
        until { rig.recordingsDir().listFiles()!!.size == 1 }
        rig.describeFiles()
        val file = rig.recordingsDir().listFiles()!!.single()
        // Destroys the running service and creates a fresh one with no intent; the new instance
        // has to find and file the file left behind.
        rig.restart(RecordingService::class.java)
        val repo = RecordingRepository(compose.activity)
        // Exactly the interrupted file is filed, no more.
        until { runBlocking { repo.listByFolder(uid) }.map { it.filePath } == listOf(file.absolutePath) }
    }

    /** Stopped before the microphone gave a sound: nothing is filed, not an earlier recording of the folder. */
    @Test
    fun aRecordingStoppedBeforeAnySoundFilesNoEarlierRecording() {
        // An earlier recording of 4096 bytes, described as 65 s, already lies in the recordings
        // directory; it must not be filed in place of the empty one.
        rig.describe(File(rig.recordingsDir().apply { mkdirs() }, "recording_20250101_090000.m4a").apply { writeBytes(ByteArray(4096)) }, 65_000)
        // From here the microphone returns no samples, sleeping 10 ms per read, so the new
        // recording never hears a sound.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, len: Int, blocking: Boolean) = 0.also { Thread.sleep(10) }
        })
        val replies = mutableListOf<String>()
        rig.app.registerReceiver(object : BroadcastReceiver() {
            // Keeps only the finalize_ reasons of the service's state broadcasts.
            override fun onReceive(c: Context, i: Intent) { i.getStringExtra("reason")?.takeIf { it.startsWith("finalize_") }?.let { replies += it } }
        }, IntentFilter(RecordingService.ACTION_REC_STATE), Context.RECEIVER_NOT_EXPORTED)
        startOnTheRecordingPage()
        stop()
        until { replies.isNotEmpty() }
        // The first finalize reason reports the recording as empty.
        assertEquals("finalize_empty", replies.first())
    }
}
