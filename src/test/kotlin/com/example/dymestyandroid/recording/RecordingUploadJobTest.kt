package com.example.dymestyandroid.recording

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.dymestyandroid.MainActivity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.testing.BackendRule
import com.example.dymestyandroid.ui.RecordingUploadManager
import com.example.dymestyandroid.ui.RecordingUploadState
import com.example.dymestyandroid.ui.RecordingUploadTaskInfo
import com.google.gson.Gson
import com.rennorio.stubs.backend.recordings
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A filed recording whose upload the last run left unfinished goes to the cloud when the app starts
 * again: upload ticket, PUT to storage, speech-to-text on the backend replacement, and the local
 * row keeps the operation id the server gave. (The detail page's "Generate" start of an upload is
 * blocked by a hidden pattern, see the report.)
 */
@RunWith(RobolectricTestRunner::class)
class RecordingUploadJobTest {
    private val backend = BackendRule()
    private val rig = RecordingRig()
    private val repo by lazy { RecordingRepository(rig.app) }
    private var id = 0L
    private lateinit var path: String

    /** Signed in, one recording filed, its upload stored as RecordingUploadManager leaves it. */
    private val leftUnfinished = object : ExternalResource() {
        override fun before() {
            val uid = backend.signIn().id
            val f = rig.wav("recording_20260102_101500.m4a")
            path = f.absolutePath
            rig.ingest(f)
            while (id == 0L) {
                shadowOf(Looper.getMainLooper()).idle()
                id = runBlocking { repo.listAll(uid.toInt()) }.firstOrNull()?.id ?: 0L
            }
            val task = RecordingUploadTaskInfo(
                id, path, 0.3f, RecordingUploadState.Uploading, 1, 6, 0, f.name, "audio/mp4", uid,
                "en-US", "Default", false, null,
            )
            rig.app.getSharedPreferences("recording_upload_manager", Context.MODE_PRIVATE).edit()
                .putString("tasks.v1", Gson().toJson(listOf(task))).commit()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(rig).around(leftUnfinished).around(compose)

    /** Waits with the device clock running, so the upload manager's launch delay passes. */
    private fun until(cond: () -> Boolean) =
        compose.until(20_000, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }, cond)

    @Test
    fun resumesAnUnfinishedUploadAfterLaunch() {
        until { runBlocking { repo.getById(id) }?.operationId != null }
        val cloud = backend.backend.state.recordings()
        val file = cloud.files.values.single()
        assertEquals(file.operationId, runBlocking { repo.getById(id) }!!.operationId)
        assertEquals(3, file.segments.size)
        assertTrue(cloud.objects.values.single().bytes!!.contentEquals(java.io.File(path).readBytes()))
    }

    @Test
    fun aRecordingLongerThanThePlansTimeLeftFailsForGoodWithoutAnOperation() {
        val cloud = backend.backend.state.recordings()
        cloud.defaultGrantSeconds = 2
        until { RecordingUploadManager.tasksState.value[id]?.state == RecordingUploadState.Failed }
        val task = RecordingUploadManager.tasksState.value[id]!!
        assertEquals(10009 to 1, task.businessCode to task.attemptCount)
        assertTrue(cloud.files.isEmpty())
        assertEquals(null, runBlocking { repo.getById(id) }!!.operationId)
    }

    @Test
    fun anUploadThatFailedForThePlanIsNotRestartedByTheNextLaunch() {
        val cloud = backend.backend.state.recordings()
        cloud.defaultGrantSeconds = 2
        until { RecordingUploadManager.tasksState.value[id]?.state == RecordingUploadState.Failed }
        // The plan has room again, the phone is online, and the next launch's resume pass runs.
        cloud.defaultGrantSeconds = 300L * 60L
        rig.online()
        runBlocking { RecordingUploadManager.resumeIncompleteTasksAfterLaunch() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(RecordingUploadState.Failed, RecordingUploadManager.tasksState.value[id]?.state)
        assertTrue(cloud.files.isEmpty())
    }
}
