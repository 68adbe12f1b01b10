package com.example.dymestyandroid.schedule

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.rennorio.stubs.backend.StubSchedule
import com.rennorio.stubs.backend.schedules
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The cloud sync's rules where the server and the phone disagree. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class ScheduleSyncRulesTest {
    private val s = ScheduleApp()

    @get:Rule
    val rules: RuleChain = s.rules

    private val server get() = s.backend.backend.state.schedules()

    /** A schedule made on another device, pulled onto the phone when the page opens. */
    private fun pulledStandup(): StubSchedule {
        val at10 = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val row = server.put(s.user.id, "other-device-1", "Standup", at10, at10 + 1_800_000L)
        s.openSchedule()
        s.waitForText("Standup")
        return row
    }

    @Test
    fun anEditOverAScheduleChangedOnTheServerIsResentOnTheServersVersion() {
        val row = pulledStandup()
        synchronized(s.backend.backend.state) { row.title = "Standup (other device)"; server.touch(row) }
        val versionBefore = row.version

        s.tap(s.compose.onNodeWithText("Standup"))
        s.tap(s.compose.onNodeWithTag("schedule_event_edit"))
        s.compose.onNode(hasSetTextAction() and hasText("Standup")).performTextReplacement("Standup moved")
        s.save()

        // The push meets a CONFLICT, takes the server's version and is sent again: the edit lands.
        s.waitFor { row.title == "Standup moved" }
        assertEquals(versionBefore + 1, row.version)
    }

    @Test
    fun aScheduleDeletedOnTheServerLeavesThePhone() {
        val row = pulledStandup()
        server.delete(row)
        // Another day and back: the day's refresh finds the schedule gone from the server.
        val tomorrow = LocalDate.now().plusDays(1)
        s.tap(s.compose.onNodeWithTag("schedule_day_$tomorrow"))
        s.waitForText("$tomorrow")
        s.tap(s.compose.onNodeWithTag("schedule_day_${LocalDate.now()}"))
        s.waitFor { "Standup" !in s.deviceEvents() }
        s.waitFor { s.compose.onAllNodesWithText("Standup").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.of(s.user.id).single().deleted)
    }
}
