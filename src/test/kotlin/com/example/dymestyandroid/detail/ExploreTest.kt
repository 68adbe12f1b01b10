package com.example.dymestyandroid.detail

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dymestyandroid.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest : DetailFixture() {
    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        timber.log.Timber.plant(timber.log.Timber.DebugTree())
        val f = cloudRecording("Weekly sync", "we we meet at noon .", "i think the plan is fine")
        openRecording(f, "meet at noon")
        println("QUALITY " + com.example.dymestyandroid.utils.NetworkUtils.currentQuality(compose.activity) + " task=" + com.example.dymestyandroid.ui.DownloadManager.taskInfo(1L))
        compose.onNodeWithContentDescription(str(R.string.record_detail_download)).performClick()
        compose.waitForIdle()
        println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        runCatching { compose.waitUntil(15_000) { texts().contains("[image] Play") } }.onFailure { it.printStackTrace(System.out) }
        println("DETAIL:\n" + texts().joinToString("\n"))
        println("REQ:\n" + backend.backend.requests.joinToString("\n") { it.path.orEmpty() })
    }
}
