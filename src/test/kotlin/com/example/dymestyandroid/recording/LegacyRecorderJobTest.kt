package com.example.dymestyandroid.recording

import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.recorder.RecordingService
import com.example.dymestyandroid.testing.BackendRule
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The legacy phone recorder, as the glasses' record button starts and stops it (JKBleManager's
 * commands 0x08/0x09 call RecordingService.start/stop): the microphone's recording is filed in the
 * signed-in user's Default folder.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyRecorderJobTest {
    private val backend = BackendRule()
    private val rig = RecordingRig()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(rig)

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rig.pump(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50)
        }
    }

    @Test
    fun recordsUntilStoppedAndFilesTheRecording() {
        val uid = backend.signIn().id.toInt()
        val dir = rig.app.getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!
        val t0 = System.currentTimeMillis()
        RecordingService.start(rig.app)
        until { dir.listFiles().orEmpty().any { it.length() > 0 } }
        rig.describeFiles(dir)
        // Recordings shorter than 1.2 s (wall clock) are discarded.
        until { System.currentTimeMillis() - t0 > 1_500 }
        RecordingService.stop(rig.app)
        val repo = RecordingRepository(rig.app)
        until { runBlocking { repo.listByFolder(uid) }.isNotEmpty() }
        assertEquals(dir.listFiles()!!.single().absolutePath, runBlocking { repo.listByFolder(uid) }.single().filePath)
    }

    @Test
    fun aPhoneStopRightAfterTheGlassesStopFilesNothing() {
        val uid = backend.signIn().id.toInt()
        RecordingService.start(rig.app)
        rig.pump()
        // The glasses' stop comes before 1.2 s and waits out the rest; the phone's stop right after
        // ends the recording at once, as too short to keep.
        rig.app.startService(Intent(rig.app, RecordingService::class.java).setAction(RecordingService.ACTION_BLE_STOP))
        rig.pump()
        RecordingService.stop(rig.app)
        rig.pump()
        Thread.sleep(1_500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rig.pump()
        assertTrue(runBlocking { RecordingRepository(rig.app).listByFolder(uid) }.isEmpty())
    }
}
